/*
 * Lists what callers can do with the remote-access application configuration: build a launch
 * command and file name, fetch one entry or all enabled entries of an access type, and get a
 * default title for each type. EasyDeviceAccessFacadeImpl implements it, and
 * EasyDeviceAccessFacadeFactory hands it out.
 */
package com.weltetra.domain.easydeviceaccess;

import com.weltetra.common.SiteException;
import com.weltetra.domain.remoteaccess.RemoteAccessType;

import java.util.List;
import java.util.Map;

public interface EasyDeviceAccessFacade {

    List<String> generateCommand(RemoteAccessType remoteAccessType,
            int applicationOrder, List<String> params) throws SiteException;

    EasyDeviceAccessEntity getEasyDeviceAccessEntity(
            RemoteAccessType remoteAccessType, int applicationOrder)
            throws SiteException;

    List<EasyDeviceAccessEntity> getAllEnabledApplicationsForRemoteAccessType(
            RemoteAccessType remoteAccessType) throws SiteException;

    public Map<RemoteAccessType, String> getDefaultTitlesForAccessTypes();

}
