/*
 * In-memory form of the XML file that maps each remote-access type to an ordered list of
 * application entries, filled by XStream. The static block builds the file path once, at class
 * load, from the site manager's configuration folder. Lookups pick entries by list position, and
 * position 0 serves as a type's default.
 */
package com.weltetra.domain.easydeviceaccess;

import com.weltetra.domain.management.SiteManager;
import com.weltetra.domain.management.SiteManagerFactory;
import com.weltetra.domain.remoteaccess.RemoteAccessType;
import com.weltetra.logger.Logger;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@XStreamAlias("EasyDeviceAccessConfiguration")
class EasyDeviceAccessConfiguration {

    private static final String DB_NAME = "EasyDeviceRemoteAccessRepository.xml";
    static final String DB_ABSOLUTE_PATH;

    static {
        // init database location
        StringBuilder builder = new StringBuilder();

        // init path for the remote access database (XML)
        SiteManagerFactory.getSiteManager();
        // The folder and the file name are joined with no separator added between them.
        DB_ABSOLUTE_PATH = builder.append(SiteManager.getPathForConfiguration())
                .append(DB_NAME).toString();
    }

    @XStreamAlias("EasyDeviceAccessMap")
    Map<RemoteAccessType, List<EasyDeviceAccessEntity>> easyDeviceAccess;

    /**
     * The private constructor leaves XStream deserialisation as the only source of instances
     * outside this class.
     */
    private EasyDeviceAccessConfiguration() {
    }

    List<RemoteAccessType> getAvailableAccessTypes() {
        // Returns a copy, so changing the list does not touch the map's keys.
        return new ArrayList<RemoteAccessType>(easyDeviceAccess.keySet());
    }

    EasyDeviceAccessEntity getEasyDeviceAccessEntity(
            RemoteAccessType remoteAccessType, int applicationOrder) {
        // try to get application order from the configuration file
        try {
            // A type missing from the map triggers the NullPointerException, which gives null. An
            // out-of-range order throws IndexOutOfBoundsException, which is not caught here.
            return easyDeviceAccess.get(remoteAccessType).get(applicationOrder);

        } catch (NullPointerException e) {
            Logger.ERROR("Can't get Easy Device Access Type of type: "
                    + remoteAccessType + " with order: " + applicationOrder);
            return null;
        }
    }

    String getDefaultRemoteAccessTypeDescription(
            RemoteAccessType remoteAccessType) {
        try {
            // The default title is the first entry's description; a missing type gives "".
            return easyDeviceAccess.get(remoteAccessType).get(0)
                    .getDescription();
        } catch (NullPointerException e) {
            Logger.ERROR("Can't get default Easy Device Access Type of type: "
                    + remoteAccessType);
            return "";
        }
    }

    List<EasyDeviceAccessEntity> getAllEnabledApplicationsForRemoteAccessType(
            RemoteAccessType remoteAccessType) {
        List<EasyDeviceAccessEntity> result = new ArrayList<EasyDeviceAccessEntity>();
        // An unknown type makes get return null and the loop throw a NullPointerException, which
        // is not caught here.
        for (EasyDeviceAccessEntity easyDeviceAccessEntity : easyDeviceAccess
                .get(remoteAccessType)) {
            if (easyDeviceAccessEntity.isEnabled()) {
                result.add(easyDeviceAccessEntity);
            }
        }
        return result;
    }

}
