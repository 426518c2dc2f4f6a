package com.weltetra.domain.management;

import com.weltetra.common.tool.xml.JElement;
import com.weltetra.common.tool.xml.JElementList;

import java.util.HashMap;

public class SiteUser {

    private String _name = ""; //$NON-NLS-1$ 
    private String _password = ""; //$NON-NLS-1$ 
    private String _type = ""; //$NON-NLS-1$ 
    private String _loginTime = ""; //$NON-NLS-1$ 
    private String _emailAddress = ""; //$NON-NLS-1$
    private HashMap _notificationPolicies;
    private String _firstName = ""; //$NON-NLS-1$ 
    private String _lastName = ""; //$NON-NLS-1$
    /**
     * Unlike the other fields, this starts as null until setLocaleId is called.
     */
    private String localeId = null;

    /**
     * Mail rule for one alarm category: an active flag and a minimum severity.
     */
    private class NotificationPolicy {
        private short _severity;
        private boolean _isActive;

        private NotificationPolicy(String isActive, short severity) {
            // Only the exact lowercase string "true" activates a policy. Any other value, such as
            // "True", leaves it inactive.
            _isActive = isActive.equals("true"); //$NON-NLS-1$
            _severity = severity;
        }

        public boolean isActive() {
            return _isActive;
        }

        public short getSeverity() {
            return _severity;
        }
    }

    protected SiteUser() {
        super();
        _notificationPolicies = new HashMap(2);
    }

    /**
     * Gets the loginTime.
     * 
     * @return the loginTime
     */
    public String getLoginTime() {
        return _loginTime;
    }

    /**
     * @param newLoginTime
     */
    protected void setLoginTime(String newLoginTime) {
        _loginTime = newLoginTime;
    }

    /**
     * Gets the name.
     * 
     * @return the name
     */
    public String getName() {
        return _name;
    }

    /**
     * Gets the password.
     * 
     * @return the password
     */
    public String getPassword() {
        return _password;
    }

    /**
     * Gets the emailAddress.
     * 
     * @return the emailAddress
     */
    public String getEmailAddress() {
        return _emailAddress;
    }

    /**
     * Gets the type.
     * 
     * @return the type
     */
    public String getType() {
        return _type;
    }

    /**
     * Sets the name.
     * 
     * @param newName
     *            the name
     */
    protected void setName(String newName) {
        _name = newName;
    }

    /**
     * Sets the password.
     * 
     * @param newPassword
     *            the password
     */
    protected void setPassword(String newPassword) {
        _password = newPassword;
    }

    /**
     * 'type' is a type of this 'Site User'
     * 
     * @param newType
     */
    protected void setType(String newType) {
        _type = newType;
    }

    /**
     * @return Returns the _firstName.
     */
    public String getFirstName() {
        return _firstName;
    }

    public String getLocaleId() {
        return localeId;
    }

    public void setLocaleId(String localeId) {
        this.localeId = localeId;
    }

    /**
     * @return Returns the _lastName.
     */
    public String getLastName() {
        return _lastName;
    }

    /**
     * @param new_firstName
     *            The _firstName to set.
     */
    protected void setFirstName(String new_firstName) {
        _firstName = new_firstName;
    }

    /**
     * Sets the emailAddress.
     * 
     * @param emailAddress
     *            the emailAddress
     */
    protected void setEmailAddress(String emailAddress) {
        _emailAddress = emailAddress;
    }

    /**
     * @param new_lastName
     *            The _lastName to set.
     */
    protected void setLastName(String new_lastName) {
        _lastName = new_lastName;
    }

    /**
     * Reads one policy per child element, keyed by the element name. A repeated name replaces the
     * earlier policy, and a null element leaves the existing policies unchanged.
     */
    protected void setNotificationPolicy(JElement policyElement) {
        if (policyElement == null) {
            return;
        }

        JElementList list = policyElement.getChildren();
        JElement element = list.getFirstElement();
        for (; element != null; element = list.getNextElement()) {
            String active = element.getAttribute("Active"); //$NON-NLS-1$
            String severity = element.getAttribute("Severity"); //$NON-NLS-1$

            // A missing or non-numeric Severity throws NumberFormatException here and ends the
            // loop. Policies read before it stay stored.
            NotificationPolicy nf = new NotificationPolicy(active, Short.parseShort(severity));
            _notificationPolicies.put(element.getElementName(), nf);
        }
    }

    /**
     * Mail is sent only for a known category whose policy is active and whose severity is at or
     * below the given one. With a policy severity of 3, severities 3 and 5 send mail but 2 does
     * not. An unknown category never sends.
     */
    public boolean isSendMail(String category, short severity) {
        boolean sendMail = false;

        if (_notificationPolicies != null) {
            NotificationPolicy nf = (NotificationPolicy) _notificationPolicies.get(category);

            if (nf != null) {
                if (nf.isActive() && (nf.getSeverity() <= severity)) {
                    sendMail = true;
                }
            }
        }

        return sendMail;
    }

}
