package com.weltetra.install;

/**
 * Holds site values with no setters, so they stay fixed after construction. Any field may be null.
 */
public class SiteProperties {
	
	/**
	 * All seven constructor arguments are Strings, so swapping two of them still compiles. Keep
	 * callers in the order ID, name, port, company, Perl path, build, FIPS path.
	 */
	private String SiteServerID;
    private String FriendlyName;
    private String HTTPServerPort;
	private String Company;
	private String PerlPath;
	private String BuildNo;
	private String FipsPath;

	/**
	* This class holds the Site properties that is Site server id, friendly name, company name etc.
	* @param SiteServerID The site server id
	* @param FriendlyName The friendly name
	* @param HTTPServerPort The HTTP server port
	* @param Company The company name
	* @param PerlPath The perl.exe path
	* @param BuildNo The build number
	* @param FipsPath The fips path
	*/
	public SiteProperties(String SiteServerID, String FriendlyName,String HTTPServerPort, String Company,String PerlPath,String BuildNo,String FipsPath) {
        this.SiteServerID = SiteServerID;
        this.FriendlyName = FriendlyName;
        this.HTTPServerPort = HTTPServerPort;
        this.Company = Company;
        this.PerlPath = PerlPath;
        this.BuildNo = BuildNo;
        this.FipsPath = FipsPath;
    }

	/**
	* The site server id 
	* @return The site server id
	*/
    public String getSiteServerID() {
        return SiteServerID;
    }

	/**
	* The friendly name 
	* @return The friendly name
	*/
    public String getFriendlyName() {
        return FriendlyName;
    }

	/**
	* The HTTP server port 
	* @return The HTTP server port
	*/
    public String getHTTPServerPort() {
        return HTTPServerPort;
    }
    
	/**
	* The company name 
	* @return The company name
	*/
    public String getCompany() {
    	return Company;
    }

	/**
	* The perl path 
	* @return The perl path
	*/
    public String getPerlPath() {
    	return PerlPath;
    }

    /**
     * The build number
     * @return The build number
     */
    public String getBuildNo(){
    	return BuildNo;
    }

	/**
	* The Fips path 
	* @return The Fips path
	*/
	public String getFipsPath() {
		return FipsPath;
	}

    /**
     * One "name: value" per line, with no newline after FipsPath. Null fields print as "null".
     */
    @Override
    public String toString(){
        StringBuilder result = new StringBuilder();
        result.append("SiteServerID: ");
        result.append(SiteServerID + "\n");
        result.append("FriendlyName: ");
        result.append(FriendlyName + "\n");
        result.append("HTTPServerPort: ");
        result.append(HTTPServerPort + "\n");
        result.append("Company: ");
        result.append(Company + "\n");
        result.append("PerlPath: ");
        result.append(PerlPath + "\n");
        result.append("BuildNo: ");
        result.append(BuildNo + "\n");
        result.append("FipsPath: ");
        result.append(FipsPath);
        return result.toString();
    }
}
