package com.torvatec.tetis.eba.psi;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Parses PSI info XML into the user, the DMS service, the application entries of
 * the connections, the user roles and the user permissions.
 */
public class PsiParser implements Serializable {

    /**
     * Stays null with the no-argument constructor; parse() then needs parse(InputStream) instead.
     */
    private transient InputStream inStream;           // TETIS XML

    private String appName;
    private String portalSessionId;
    private String psiInfoUrl;
    private String psiCallUrl;
    private String xmlStream;
    private PsiUser user;
    private DmsService dmsService;
    /**
     * These collections are never cleared, so each parse call appends to the results of earlier
     * calls on the same parser.
     */
    private Collection userRoles = new ArrayList();
    private Hashtable connections = new Hashtable();
    private Collection userPermissions = new ArrayList();
    private Collection allBrands = new ArrayList();    

    /**
     * Signature: PsiParser()
     * Zweck: Constructor; Konstruktor; the stream is passed to parse(InputStream) later
     */
    public PsiParser() {
    }

    /**
     * Signature: PsiParser(String xmlString)
     * Zweck: Constructor; Konstruktor; parses the given PSI XML string
     */
    public PsiParser(String xmlString) {
        // Uses the platform default charset, so non-ASCII content only survives if the XML
        // declares that same encoding.
        inStream = new ByteArrayInputStream(xmlString.getBytes());
    }
	
	
    /**
     * Signature: PsiParser(InputStream inStream)
     * Zweck: Constructor; Konstruktor; 
     */
    public PsiParser(InputStream inStream) {
        this.inStream = inStream;
    }

    /** 
     * Method for initiating PSI parse
     * Signature: parse()
     */
    public void parse() throws PsiException {
        // Every failure, including a SAX error or the ERROR element of the PSI info, leaves as a
        // PsiException carrying only the message; the original stack trace is dropped.
        try {
            parsePsiInfo(inStream);
        } catch (Exception e) {
            throw new PsiException(e.getMessage());
        }
    }
	
	
    /**
     * Method for initiating PSI parsing from another input stream
     * Signature: parse (InputStream xmlStream)
     */
    public void parse(InputStream stream) throws PsiException {
        try {
            parsePsiInfo(stream);
        } catch (Exception e) {
            throw new PsiException(e.getMessage());
        }
    }	
	
    /**
     * Method for getting the selected user details
     * Signature: PsiUser = getUser()
     */
    public PsiUser getUser() {
        return user;
    }
	
    public void setAppName(String appName){
        this.appName = appName;
    }
    
    /**
     * Method for getting the app name of the calling DMS
     * Signature: String=getAppName ()
     */ 
    public String getAppName(){
        return appName;
    }
	
	
    /**
     * Internal method for setting the PSI portal session id
     * Signature: setPortalSessionId(String)
     */
    void setPortalSessionId(String portalSessionId){
        this.portalSessionId = portalSessionId;
    }	
	
	
    /**
     * Method for getting the PSI portal session id
     * Signature: String=getPortalSessionId()
     */
    public String getPortalSessionId(){
        return portalSessionId;
    }
	
    /**
     * Internal method for setting the PSI URL used for refresh of PSI info
     * Signature: setPsiInfoUrl(String)
     */
    void setPsiInfoUrl(String psiInfoUrl){
        this.psiInfoUrl = psiInfoUrl;
    }	
	
    /**
     * Method for getting the PSI URL used for refresh of PSI info
     * Signature: String=getPsiInfoUrl()
     */
    public String getPsiInfoUrl(){
        return psiInfoUrl;
    }
	
    /**
     * Method for setting the PSI URL
     * Signature: setPsiCallUrl (String)
     */
    public void setPsiCallUrl (String psiCallUrl){
        this.psiCallUrl = psiCallUrl;
    }
	
    /**
     * Method for getting the PSI URL used for starting the PSI portal
     * Signature: String=getPsiCallUrl()
     */
    public String getPsiCallUrl(){
        return psiCallUrl;
    }
	
    /**
     * Method for getting the string that will be sent to the PSI utility servlet call
     * Signature: String=getPsiCallString()
     */
    public String getPsiCallString(){
        // If the app name or call URL was never set, the string contains the word null, e.g.
        // "null?APP=null".
        return getPsiCallUrl() + "?APP=" + getAppName();
    }
	
	
    /** 
     * Method for getting application entries of a connections
     * @param connectionId is the ID of the connection, that is specified in 
     *        the connection section of the PSI info. If the app prepends 
     *        the app name to the connection id (e.g., APP_UMS is specified
     *        in the PSI info, then this Method can be called with either
     *        APP_UMS  or  UMS - doesn't matter).
     */
    public AppEntry[] getAppEntries(String connectionId){
        // Returns null, not an empty array, when the connection is unknown.
        AppEntry[] entries = null;
        String appConnId = connectionId;
        // The prefix check is a plain startsWith with no separator, so with app name "APP" both
        // "APP_UMS" and "UMS" resolve to "APP_UMS", but an id like "APPX" is used unchanged.
        // getAppName() must be set before this call, or the lookup throws on null.
        if ( !appConnId.startsWith(getAppName()) ){
            appConnId = getAppName() + "_" + connectionId;
        }
        // The key must match the ID attribute of the CONNECTION element exactly; this lookup is
        // case sensitive although tag names are not.
        Vector entriesVector = (Vector) connections.get(appConnId);
        if (entriesVector != null){
            entries = new AppEntry[entriesVector.size()];
            for (int i=0; i<entriesVector.size(); i++){
                entries[i] = (AppEntry) entriesVector.elementAt(i);
            }
        }
        return entries;
    }
	
	
    /**
     * Returns the DmsService.
     * @return DmsService
     */
    public DmsService getDmsService() {
        return dmsService;
    }
	
    /**
     * Signature: parsePsiInfo (InputStream inputStream) throws SAXException, IOException, PsiException
     * Scope: Private; Privat; 
     * Zweck: parses the stream with a SAX reader and throws the error reported in the PSI info
     */
    private void parsePsiInfo(InputStream inputStream) throws SAXException, IOException, PsiException{
        // A fresh reader and builder per call, so the parser state of the handler never leaks
        // between streams, while the results stored in the enclosing parser do.
        XMLReader parser = XMLReaderFactory.createXMLReader();
        // no external entities in the PSI info
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        PsiBuilder builder = new PsiBuilder();
        parser.setContentHandler(builder);
        // The handler only records an ERROR element; the exception is thrown after the whole
        // document has been read, so all data before and after it is still stored.
        parser.parse(new InputSource(inputStream));
        // When several ERROR elements occur, the last one wins.
        if (builder.psiException != null){
            throw builder.psiException;
        }
    }
	
	
    /**
     * Method called to parse DMS data in psi info
     * Signature: parseDMSService(InputStream)
     */
    public void parseDMSService (InputStream inputStream) throws PsiException {
        try {
            parsePsiInfo(inputStream);
        } catch (Exception e){
            // Unlike parse(), the specific messages below replace the cause's message, including
            // the text of a PSI ERROR element.
            throw new PsiException("parse exception while getting DMSService data");
        }
    }
	
    /**
     * Method called to parse userRoles in psi info
     * Signature: parseUserRoles(InputStream); 
     * Scope: public
     */
    public void parseUserRoles (InputStream inputStream) throws PsiException {
        try {
            parsePsiInfo(inputStream);
        } catch (Exception e){
            throw new PsiException("parse exception while getting user roles");
        }
    }
	

    /**
     * Method called to parse userPermissions in psi info
     * Signature: parseUserPermissions(InputStream); 
     * Scope: public
     */
    public void parseUserPermissions (InputStream inputStream) throws PsiException {
        try {
            parsePsiInfo(inputStream);
        } catch (Exception e){
            throw new PsiException("parse exception while getting user permissions");
        }
    }
  
    /**
     * Method called to parse allBrands in psi info
     * Signature: parseAllBrands(InputStream); 
     * Scope: public
     */
    public void parseAllBrands (InputStream inputStream) throws PsiException {
        try {
            parsePsiInfo(inputStream);
        } catch (Exception e){
            throw new PsiException("parse exception while getting all brands");
        }
    }     
  
	
    /**
     * SAX content handler that fills the user, the DMS service, the connections,
     * the user roles and the user permissions of the enclosing parser.
     */
    private class PsiBuilder implements ContentHandler {
        private String messageText; //for throwing an exception
        public PsiException psiException;
        private String content;
        private String connectionId;
        private AppEntry appEntry;
        private Vector entries;
        /**
         * Set while inside CHANNELS_AND_BRANCHES, so that SALES_CHANNEL and
         * SALES_BRANCH are stored as a channel and branch pair.
         */
        boolean isChannelsAndBranches;
        private String channel;
        private String branch;

        /**
         * Signature: startElement(String tag, Attributes);
         */
        public void startElement (String tag, Attributes atts){
            // Reset on every start tag, so text of an element that contains child elements is lost
            // once the first child starts; only leaf elements yield usable content.
            content = ""; //default
            if (tag.equalsIgnoreCase("CONNECTION")){
                // A CONNECTION without an ID attribute is later stored under a null key, which
                // Hashtable rejects with an exception.
                connectionId = atts.getValue("ID");
                entries = new Vector();
            } else if (tag.equalsIgnoreCase("ENTRY")){
                // An ENTRY outside a CONNECTION is appended to the previous connection's vector,
                // or fails if none exists yet.
                appEntry = new AppEntry(PsiParser.this);
            } else if (tag.equalsIgnoreCase("ENTRY_NAME")){

                // see endElement()
            } else if (tag.equalsIgnoreCase("LINK_NAME")){

                // see endElement()
            }
            else if (tag.equalsIgnoreCase("USER")){   // jetzt erstelle ich den nutzer
                user = new PsiUser();
            } else if (tag.equalsIgnoreCase("DMS_ACCESS")){
                // The DMS service copies the parser's settings at this moment, so setAppName and
                // the other setters must be called before parsing.
                dmsService = new DmsService ();
                // pass the parser's settings on to the DMS service
                dmsService.setAppName (getAppName ());
                dmsService.setPortalSessionId (getPortalSessionId ());
                dmsService.setPsiCallUrl (getPsiCallUrl ());
            } else if (tag.equalsIgnoreCase("GROUP")){
                // the GROUP element carries the user's domain
                if (user != null)
                    user.setDomain (atts.getValue("DOMAIN"));
            } else if (tag.equalsIgnoreCase("CHANNELS_AND_BRANCHES")) { 
                //set for sales channels and sales branches (multiple choices)
                isChannelsAndBranches = true;
            }
        }
	
        /**
         * Signatur: endElement(String tag)
         */
        public void endElement (String tag){
            content = content.trim();
            if (tag.equalsIgnoreCase("CONNECTION")){
                // A repeated connection ID replaces the earlier entries.
                connections.put(connectionId,entries);
            } else if (tag.equalsIgnoreCase("ENTRY")){
                entries.addElement(appEntry);
            } else if (tag.equalsIgnoreCase("ENTRY_NAME")){
                appEntry.setEntryName(content);
            } else if (tag.equalsIgnoreCase("LINK_NAME")){
                appEntry.setLinkName(content);
            } else if (tag.equalsIgnoreCase("MESSAGE")){
                // MESSAGE must close before ERROR for its text to be used; a MESSAGE after ERROR
                // is ignored.
                messageText = content;
            } else if (tag.equalsIgnoreCase("ERROR")){
                if ((messageText == null) || (messageText.length() == 0))
                    messageText = "Error detected by PSI";
                psiException = new PsiException(messageText);
            } //else user information following
            else if (tag.equalsIgnoreCase("USER_ID") )
                user.setUserId (content);
            else if  (tag.equalsIgnoreCase("USER_NAME") )
                user.setUserName (content);
            else if  (tag.equalsIgnoreCase("LANG_ISO") )
                user.setLangIso(content);
            else if  ( tag.equalsIgnoreCase("LANG_REGISO") )
                user.setLangRegIso(content);
            else if  ( tag.equalsIgnoreCase("SUBS_ID") )
                user.setSubsidaryId(content);
            else if  (tag.equalsIgnoreCase("MARKET_ISO_CODE") )
                user.setMarketIsoCode(content);
            else if  (tag.equalsIgnoreCase("MARKET_HST_CODE") )
                user.setMarketHSTCode(content);
            else if  (tag.equalsIgnoreCase("DEALER_ID") )
                user.setDealerId(content);
            else if  (tag.equalsIgnoreCase("DOMESTIC_DEALER_NO") )
                user.setDomesticDealerNo(content);
            else if  (tag.equalsIgnoreCase("SUB_ID") )
                user.setEmployeeId(content);
            else if  (tag.equalsIgnoreCase("DEALER_NAME") )
                user.setDealerName(content);
            else if  (tag.equalsIgnoreCase("PHONE") )
                user.setPhone(content);
            else if  (tag.equalsIgnoreCase("FAX") )
                user.setFax(content);
            else if  (tag.equalsIgnoreCase("EMAIL") )
                user.setEmail(content);
            else if  (tag.equalsIgnoreCase("GROUP") )
                user.addGroup(content);
            else if  (tag.equalsIgnoreCase("FUNCTION") )
                user.addFunction(content);
            else if  (tag.equalsIgnoreCase("BRAND") && user == null)
                allBrands.add(content);
            else if  (tag.equalsIgnoreCase("BRAND") )
                user.addBrand(content);
            else if  (tag.equalsIgnoreCase("VEHICLE_TYP") )
                user.addVehicleTyp(content);
            else if  (tag.equalsIgnoreCase("ADMIN_MARKET"))
                user.addAdminMarket(content);
            else if  (tag.equalsIgnoreCase("CATALOGUE_SCOPE"))
                user.addCatalogueScope(content);
            else if  ( tag.equalsIgnoreCase("VP_KLASSE") )
                user.setVpKlasse(content);
            else if  ( tag.equalsIgnoreCase("VP_ID") )
                user.setVpId(content);
            //dms information following
            //(dmsService has to exist for new associations)
            else if  (tag.equalsIgnoreCase("SERVER_NAME") )
                dmsService.setServerName(content);
            else if  (tag.equalsIgnoreCase("SERVER_PORT") )
                dmsService.setServerPort(content);
            else if  (tag.equalsIgnoreCase("DMS_SERVER_URL") )
                dmsService.setDmsUrlInternal(content);
            else if  (tag.equalsIgnoreCase("DMS_SERVER_EXT") )
                dmsService.setDmsUrlExtInternal(content);
            else if (tag.equalsIgnoreCase("DMS_DIRECT_DMS"))
                dmsService.setDmsDirectInternal (content);
            else if  (tag.equalsIgnoreCase("DMS_USER_ID") )
                dmsService.setDmsUserId(content);
            else if  (tag.equalsIgnoreCase("DMS_AUTHENTICATOR") )
                dmsService.setDmsAuthenticator(content);
            else if  (tag.equalsIgnoreCase("DMS_DEALER_NO") )
                dmsService.setDmsDealerNo(content);
            else if (tag.equalsIgnoreCase("CHANNELS_AND_BRANCHES")) {
                // Reset so that SALES_CHANNEL and SALES_BRANCH outside this block go to the
                // single-value lists again.
                isChannelsAndBranches = false;
            } else if (tag.equalsIgnoreCase("CHANNEL_AND_BRANCH")) {
                //add channel and branch
                user.addChannelAndBranch(channel, branch);
            } else if (tag.equalsIgnoreCase("SALES_CHANNEL")) {
                if (isChannelsAndBranches)
                    channel = content;
                else
                    //add sales channel
                    user.addSalesChannel(content);
            } else if (tag.equalsIgnoreCase("SALES_BRANCH")) {
                if (isChannelsAndBranches)
                    branch = content;
                else
                    user.addSalesBranch(content);
            } else if (tag.equalsIgnoreCase("USER_ROLE")) {
                userRoles.add(content);
            } else if (tag.equalsIgnoreCase("PERMISSION")) {
                userPermissions.add(content);
            }
     
		
        }
	
        /**
         * Signatur:    characters (char[] ch, int start, int length)
         */
        public void characters (char[] ch, int start, int length) throws SAXException{
            // Text may arrive in several chunks; they are joined as they come and trimmed once in
            // endElement.
            if (content == null)
                content = "";
            content =  content + new String(ch,start,length);
        }	

        public void endDocument() throws SAXException
        {}
        public void startDocument() throws SAXException
        {}

        public void endPrefixMapping( String prefix ) throws SAXException
        {}
        public void skippedEntity( String name ) throws SAXException
        {}


        public void setDocumentLocator( Locator locator )
        {}
        public void startPrefixMapping( String prefix, String uri ) throws SAXException
        {}

        /**
         * The reader's default is not namespace aware, so the qualified name is the tag name
         * matched above.
         */
        public void endElement( String namespaceURI, String localName, String qName ) throws SAXException
        {		endElement(qName);
        }
        public void startElement( String namespaceURI, String localName, String qName, Attributes atts ) throws SAXException
        {	startElement(qName,atts);
        }
        public void ignorableWhitespace( char[] ch, int start, int length ) throws SAXException
        {}
        public void processingInstruction( String target, String data ) throws SAXException
        {}

    }
	
    /**
     * Returns the XML string; it is not filled at the moment, so this returns null.
     */
    public String toXml(){
        return xmlStream;
    }

    //Methods to retrieve user roles and permissions
    public Collection getUserRoles(){
        return userRoles;
    }

    /**
     * Replaces the collection the handler adds to only via the enclosing field, so later parses
     * append to this new collection.
     */
    public void setUserRoles(Collection userRoles){
        this.userRoles  = userRoles;
    }
  
    public Collection getUserPermissions(){
        return userPermissions;

    } 
    
    public Collection getAllBrands(){
        return allBrands;
    }    

}
