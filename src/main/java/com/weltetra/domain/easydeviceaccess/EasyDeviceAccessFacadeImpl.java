/*
 * Loads the remote-access XML configuration with a shared XStream instance and answers the facade
 * calls from it. The loaded configuration sits behind a SoftReference. Each call goes through
 * getEasyDeviceAccessConfiguration, which rereads the file if the garbage collector has cleared
 * the reference. generateCommand fills an entry's MessageFormat template with the device address
 * and parameters, and returns the command text and a file name. A missing file becomes a
 * SiteException, or a null result from getDefaultTitlesForAccessTypes.
 */
package com.weltetra.domain.easydeviceaccess;

import com.weltetra.common.SiteException;
import com.weltetra.domain.remoteaccess.RemoteAccessType;
import com.weltetra.system.SystemInfoFactory;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.util.QuickWriter;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;
import com.thoughtworks.xstream.io.xml.XppDriver;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Writer;
import java.lang.ref.SoftReference;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class EasyDeviceAccessFacadeImpl implements EasyDeviceAccessFacade {

    /**
     * This writer is used only when serialising; it wraps the text of CommandTemplate and
     * Description nodes in CDATA.
     */
    private static XStream xStream = new XStream(new XppDriver() {
        public HierarchicalStreamWriter createWriter(Writer out) {
            return new PrettyPrintWriter(out) {

                private boolean isCdataNode = false;

                private static final String CDATA_PREFIX = "<![CDATA[";
                private static final String CDATA_SUFFIX = "]]>";

                @Override
                public void startNode(String name, Class clazz) {
                    super.startNode(name, clazz);
                    // text of these nodes is written wrapped as CDATA
                    isCdataNode = name.equals("CommandTemplate")
                            || name.equals("Description");
                }

                protected void writeText(QuickWriter writer, String text) {
                    if (isCdataNode) {
                        // The text is written as is inside the CDATA section, without XML
                        // escaping.
                        writer.write(CDATA_PREFIX + text + CDATA_SUFFIX);
                    } else {
                        writer.write(text);
                    }
                }
            };
        }
    });

    static {
        // Registering the annotations applies their aliases. Map entries appear as "Group"
        // elements and lists as "GroupList".
        xStream.processAnnotations(EasyDeviceAccessConfiguration.class);
        xStream.processAnnotations(EasyAccessAdditionalParameter.class);
        xStream.processAnnotations(EasyDeviceAccessEntity.class);
        xStream.processAnnotations(RemoteAccessType.class);
        xStream.alias("Group", Map.Entry.class);
        xStream.alias("GroupList", List.class);
        // XStream's type permissions let these two package trees be deserialised.
        xStream.allowTypesByWildcard(new String[] {"com.weltetra.domain.easydeviceaccess.**",
                "com.weltetra.domain.remoteaccess.**"});
    }

    /**
     * The reference starts empty, so the first initConficuration call loads the file.
     */
    private SoftReference<EasyDeviceAccessConfiguration> easyDeviceAccessConfiguration = new SoftReference<EasyDeviceAccessConfiguration>(
            null);

    /**
     * Loading in the constructor makes a missing file fail the factory call at once.
     */
    EasyDeviceAccessFacadeImpl() throws IOException {
        initConficuration();
    }

    private void initConficuration() throws FileNotFoundException {
        // try to load configuration settings
        if (easyDeviceAccessConfiguration.get() == null) {
            // The lock is the configuration class object, which every instance shares. The second
            // check stops a thread that waited on the lock from loading the file again.
            synchronized (EasyDeviceAccessConfiguration.class) {
                if (easyDeviceAccessConfiguration.get() == null) {
                    FileInputStream configStream = new FileInputStream(
                            EasyDeviceAccessConfiguration.DB_ABSOLUTE_PATH);
                    try {
                        EasyDeviceAccessConfiguration easyDeviceAccessConfiguration = (EasyDeviceAccessConfiguration) xStream
                                .fromXML(configStream);

                        // A soft reference lets the configuration be dropped under memory
                        // pressure; the next call reads the file again.
                        this.easyDeviceAccessConfiguration = new SoftReference<EasyDeviceAccessConfiguration>(
                                easyDeviceAccessConfiguration);
                    } finally {
                        try {
                            // A close failure is ignored, because the object is already built.
                            configStream.close();
                        } catch (IOException e) {
                            // nothing to do, the configuration is already read
                        }
                    }
                }
            }
        }
    }

    private EasyDeviceAccessConfiguration getEasyDeviceAccessConfiguration()
            throws FileNotFoundException {
        initConficuration();

        return easyDeviceAccessConfiguration.get();
    }

    @Override
    public Map<RemoteAccessType, String> getDefaultTitlesForAccessTypes() {
        Map<RemoteAccessType, String> resultMap = new HashMap<RemoteAccessType, String>();
        try {
            List<RemoteAccessType> availableAccessTypes = getEasyDeviceAccessConfiguration()
                    .getAvailableAccessTypes();

            // Only these three types are checked; a type absent from the configuration is left out
            // of the map.
            if (availableAccessTypes
                    .contains(RemoteAccessType.REMOTE_CONSOLE)) {
                resultMap
                        .put(RemoteAccessType.REMOTE_CONSOLE,
                                getEasyDeviceAccessConfiguration()
                                        .getDefaultRemoteAccessTypeDescription(
                                                RemoteAccessType.REMOTE_CONSOLE));
            }

            if (availableAccessTypes.contains(RemoteAccessType.REMOTE_DESKTOP)) {
                resultMap
                        .put(RemoteAccessType.REMOTE_DESKTOP,
                                getEasyDeviceAccessConfiguration()
                                        .getDefaultRemoteAccessTypeDescription(
                                                RemoteAccessType.REMOTE_DESKTOP));
            }

            if (availableAccessTypes.contains(RemoteAccessType.REMOTE_WEB)) {
                resultMap.put(RemoteAccessType.REMOTE_WEB,
                        getEasyDeviceAccessConfiguration()
                                .getDefaultRemoteAccessTypeDescription(
                                        RemoteAccessType.REMOTE_WEB));
            }
        } catch (FileNotFoundException e) {
            // A missing file gives null here, not an empty map.
            return null;
        }

        return resultMap;

    }

    @Override
    public List<String> generateCommand(RemoteAccessType remoteAccessType,
            int applicationOrder, List<String> params) throws SiteException {
        // Sized for exactly two results: the command text and the file name.
        List<String> command = new ArrayList<String>(2);

        // init device address
        String deviceAddress = params.get(0);

        // try to get application order from the configuration file
        EasyDeviceAccessEntity easyDeviceAccessEntity;
        try {
            easyDeviceAccessEntity = getEasyDeviceAccessConfiguration()
                    .getEasyDeviceAccessEntity(remoteAccessType,
                            applicationOrder);

            // replace loopback address with the first non-loopback address
            if (SystemInfoFactory.getSystemInfo().isLoopbackAddress(
                    deviceAddress)) {
                // A loopback address is replaced with the host's first non-loopback address. The
                // caller's params list is also changed in place, so index 0 holds the new address.
                deviceAddress = SystemInfoFactory.getSystemInfo()
                        .getFirstNonLoopbackAddress();
                params.set(0, deviceAddress);
            }
        } catch (FileNotFoundException e) {
            throw new SiteException(e);
        } catch (UnknownHostException e) {
            throw new SiteException(e);
        }

        // prepare parameters
        Object[] paramsArray;

        // params contains only the address
        if (params.size() == 1) {
            // init parameters based on the remote access type and application
            // order
            paramsArray = new Object[easyDeviceAccessEntity
                    .getCommandParameters().size() + 1];

            // init address
            paramsArray[0] = deviceAddress;

            // Each configured parameter goes at its own index, so indexes must run from 1 to the
            // list size. For example, parameters with indexes 1 and 2 give {address, value1,
            // value2}.
            for (EasyAccessAdditionalParameter additionalParam : easyDeviceAccessEntity
                    .getCommandParameters()) {
                paramsArray[additionalParam.getIndex()] = additionalParam
                        .getValue();
            }
        } else {
            // params are already complete
            paramsArray = params.toArray();
        }

        // replace all parameters in template and CRLF parameters with system
        // related CRLF
        String commandStr = MessageFormat.format(
                easyDeviceAccessEntity.getCommandTemplate(), paramsArray);
        // MessageFormat above filled {0}, {1} and so on, and treats single quotes as quoting, so a
        // literal apostrophe in a template must be doubled. This regex then turns each literal
        // backslash-n in the text into the system line separator.
        commandStr = commandStr.replaceAll("\\\\n",
                System.getProperty("line.separator"));

        // add command to the result list
        command.add(commandStr);

        // add file name to the result list
        command.add(deviceAddress + "_"
                + easyDeviceAccessEntity.getApplicationName() + "."
                + easyDeviceAccessEntity.getCommandExtension());

        return command;
    }

    @Override
    public EasyDeviceAccessEntity getEasyDeviceAccessEntity(
            RemoteAccessType remoteAccessType, int applicationOrder)
            throws SiteException {
        try {
            // Only a missing file is turned into SiteException; other failures pass through as
            // returned by the configuration lookup.
            return getEasyDeviceAccessConfiguration()
                    .getEasyDeviceAccessEntity(remoteAccessType,
                            applicationOrder);
        } catch (FileNotFoundException e) {
            throw new SiteException(e);
        }
    }

    @Override
    public List<EasyDeviceAccessEntity> getAllEnabledApplicationsForRemoteAccessType(
            RemoteAccessType remoteAccessType) throws SiteException {
        try {
            // An unknown type ends in a NullPointerException from the configuration, not a
            // SiteException.
            return getEasyDeviceAccessConfiguration()
                    .getAllEnabledApplicationsForRemoteAccessType(
                            remoteAccessType);
        } catch (FileNotFoundException e) {
            throw new SiteException(e);
        }

    }
}
