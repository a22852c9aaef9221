package com.torvatec.tetis.eba.psi;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Holds the user data read from the PSI info; the package-private setters are filled by PsiParser.
 */
public class PsiUser implements Serializable {

  private String userId;
  private String userName;
  private String langIso;
  private String langRegIso;
  private String subsidaryId;
  private String dealerId;
  private String domesticDealerNo;
  private String marketIsoCode; 
  private String marketASAPCode;  
  private String marketHSTCode;  
  private String employeeId;
  private String dealerName;
  private String phone;
  private String fax;
  private String email;
  private String domain;
  private MultiValueSupport groups = new MultiValueSupport();
  private MultiValueSupport functions = new MultiValueSupport();
  private MultiValueSupport brands = new MultiValueSupport();
  private MultiValueSupport catalogueScopes = new MultiValueSupport();
  private MultiValueSupport salesChannels = new MultiValueSupport();
  private MultiValueSupport salesBranches = new MultiValueSupport();
  private MultiValueSupport adminMarkets = new MultiValueSupport();
  private MultiValueSupport vehicleTyps = new MultiValueSupport();
  private MultiValueSupport channelsAndBranches = new MultiValueSupport();
  private String vpKlasse;
  private String vpId;  
  
  private PsiManager psiManager;


/** 
 * Getter and Setter methods
 */
 // setter for PsiParser only
  void setUserId(String userId){
    this.userId = userId;
  }
  /**
   * Signatur: getUserId()  
   */
  public String getUserId(){
    return userId;
  }
  // setter for PsiParser only
  void setUserName(String userName){
    this.userName = userName;
  }
  /**
   * Signatur: getUserName()  
   */
  public String getUserName(){
    return userName;
  }
  // setter for PsiParser only
  void setLangIso(String langIso){
    this.langIso = langIso;
  }
  /**
   * Signatur: getLangIso()  
   */
  public String getLangIso(){
    return langIso;
  }
  // setter for PsiParser only
  void setLangRegIso(String langRegIso){
    this.langRegIso = langRegIso;
  }
  /**
   * Signatur: getLangRegIso()  
   */
  public String getLangRegIso(){
    return langRegIso;
  }
  // setter for PsiParser only
  void setSubsidaryId(String subsidaryId){
    this.subsidaryId = subsidaryId;
  }
  /**
   * Signatur: getSubsidaryId()  
   */
  public String getSubsidaryId(){
    return subsidaryId;
  }
  // setter for PsiParser only
  void setDealerId(String dealerId){
    this.dealerId = dealerId;
  }
  /**
   * Signatur: getDealerId()  
   */
  public String getDealerId(){
    return dealerId;
  }
  // setter for PsiParser only
  void setDomesticDealerNo(String domesticDealerNo){
    this.domesticDealerNo = domesticDealerNo;
  }
  /**
   * Signatur: getDomesticDealerNo()  
   */
  public String getDomesticDealerNo(){
    return domesticDealerNo;
  }
  // setter for PsiParser only
  void setEmployeeId(String employeeId){
    this.employeeId = employeeId;
  }
  /**
   * Signatur: getEmployeeId()  
   */  
  public String getEmployeeId(){
    return employeeId;
  }
  // setter for PsiParser only
  void setDealerName(String dealerName){
    this.dealerName = dealerName;
  }
  /**
   * Signatur: getDealerName()  
   */
  public String getDealerName(){
    return dealerName;
  }
  // setter for PsiParser only
  void setPhone(String phone){
    this.phone = phone;
  }
  /**
   * Signatur: getPhone()  
   */ 
  public String getPhone(){
    return phone;
  }
  // setter for PsiParser only
  void setFax(String fax){
    this.fax = fax;
  }
  /**
   * Signatur: getFax()  
   */
  public String getFax(){
    return fax;
  }
  // setter for PsiParser only
  void setEmail(String email){
    this.email = email;
  }
  /**
   * Signatur: String getEmail()  
   */  
  public String getEmail(){
    return email;
  }
  // setter for PsiParser only
  void setDomain(String domain){
    this.domain = domain;
  }
  /**
   * Signatur: String getDomain()  
   */  
  public String getDomain(){
    return domain;
  }
  
  // adds group to group list
  // setter for PsiParser only
  void addGroup(String group){
    // Lookups through isInGroup and similar checks ignore case, but getGroups returns the values
    // as added.
    groups.add(group);
  }
  // is user in group ?
  public boolean isInGroup(String group){
    return groups.contains(group);
  }
  // returns complete group list
  public Collection getGroups(){
    return groups.getValues();
  }
  
  // add function to user
  // setter for PsiParser only
  void addFunction(String function){    
    functions.add(function);
  }
  
  /**
   * signatur: boolean hasFunction(String)  
   */
  // two entries required
  // since psi entry and OHR entry differ
  // example PX_Showroom_Portal_ShowroomReview added for example
  // -------- OHR ---------  ----------PSI----------
  // ShowroomReview   vs.  PX_Showroom_Portal_ShowroomReview
  public boolean hasFunction(String function){
    // With app name "PX_Showroom_Portal", hasFunction("ShowroomReview") also matches the stored
    // "PX_Showroom_Portal_ShowroomReview". The prefixed check only runs once setPsiManager was
    // called.
    return functions.contains(function) 
        || (psiManager != null
              && functions
                   .contains(psiManager.getAppName() + "_" + function));
  }  
  
  /**
   * Signatur: getFunctions()  
   */
  public Collection getFunctions(){
    return functions.getValues();
  }
  // adds brand to brand list
  // setter for PsiParser only
  void addBrand(String brand){
    brands.add(brand);
  }
  // is brand in brand list
  public boolean hasBrand(String brand){
    return brands.contains(brand);
  }
  // returns complete Brands list
  public Collection getBrands(){
    return brands.getValues();
  }
  // adds catalogue scope to catalogue scope list  
  // setter for PsiParser only
  void addCatalogueScope(String catalogueScope){
    catalogueScopes.add(catalogueScope);
  }
  // is catalogue scope in catalogue scope list
  public boolean hasCatalogueScope(String catalogueScope){
    return catalogueScopes.contains(catalogueScope);
  }
  // returns complete catalogue scope list
  public Collection getCatalogueScopes(){
    return catalogueScopes.getValues();
  }  
  // adds sales channel to channel list 
  // setter for PsiParser only
  void addSalesChannel(String salesChannel){
    salesChannels.add(salesChannel);
  }
  // is channel in channel list    
  public boolean hasSalesChannel(String salesChannel){
    return salesChannels.contains(salesChannel);
  }
  // returns complete channel list
  public Collection getSalesChannels(){
    return salesChannels.getValues();
  }
  // adds sales branch to sales branch list 
  // setter for PsiParser only
  void addSalesBranch(String salesBranch){
    salesBranches.add(salesBranch);
  }
  // is sales branch in branch list    
  boolean hasSalesBranch(String salesBranch){
    return salesBranches.contains(salesBranch);
  }
  // returns complete sales branch list
  public Collection getSalesBranches(){
    return salesBranches.getValues();
  }
  // adds admin market to list 
  // setter for PsiParser only
  void addAdminMarket(String adminMarket){
    adminMarkets.add(adminMarket);
  }
  // is adminMarket in admin market list    
  public boolean hasAdminMarket(String adminMarket){
    // A null argument gives false here, while the other has-methods would throw on null.
    return adminMarket != null && 
     adminMarkets != null && adminMarkets.contains(adminMarket);
  }
  // returns complete sales adminMarket list
  public Collection getAdminMarkets(){
    return adminMarkets.getValues();
  }
  // returns the admin market
  public String getAdminMarket(){
    // One admin market is returned directly; with several, the subsidiary id is returned only if
    // it is among them (ignoring case), else null.
    if (adminMarkets.getValues().size() == 0)
      return null;
    if (adminMarkets.getValues().size() == 1)
      return adminMarkets.getValues().iterator().next().toString();
    if (this.hasAdminMarket(this.getSubsidaryId()))
      return this.getSubsidaryId();
    return null;
  }
  // adds vehicle type to vehicle type list 
  // setter for PsiParser only 
  void addVehicleTyp(String vehicleTyp){
    vehicleTyps.add(vehicleTyp);
  }
  // is vehicle type in vehicle type list    
  public boolean hasVehicleTyp(String vehicleTyp){
    return vehicleTyps.contains(vehicleTyp);
  }
  // returns complete vehicle type list
  public Collection getVehicleTyps(){
    return vehicleTyps.getValues();
  }

  // adds channel and branch into channel and branch list 
  // setter for PsiParser only 
  void addChannelAndBranch(String channel, String branch){
    // Pairs are kept as arrays, so they appear in getChannelsAndBranches but not in the
    // case-insensitive single-value lookup.
    String[] arr = new String[] {channel,branch};
    channelsAndBranches.addArray(arr);
  }
  // adds channel and branch into channel and branch list
  // setter for PsiParser only  
  void addChannelAndBranch(String[] channelAndBranch){
    channelsAndBranches.addArray(channelAndBranch);
  }

  // returns complete channel and branch list
  public Collection getChannelsAndBranches(){
    return channelsAndBranches.getValues();
  }  
  
  // check if a channel and branch are in the list   
  public boolean hasChannelAndBranch(String salesChannel, String salesBranch){
    String[] sarr = new String[]{salesChannel, salesBranch};
    return channelsAndBranches.containsArray(sarr);
  }

  // user list string for user search; not filled, always returns null
  public String getUsersListString(){
    return null;
  }

  public String getVpId() {
    // Null is mapped to an empty string, so callers never see null from this getter.
    if (vpId == null)
      return "";
    return vpId;
  }

  public String getVpKlasse() {
    if (vpKlasse == null)
      return "";
    return vpKlasse;
  }

  /** 
   * This method returns true if a vpKlasse of a user is an Importeur
   */
  public boolean isImporteur(){
    // getVpKlasse never returns null, so this check never fires; the comparison is case sensitive,
    // unlike the list lookups.
    if (getVpKlasse() == null) return false;
    String IMPORTEUR_VP_KLASSE = "IMP";
    return getVpKlasse().equals(IMPORTEUR_VP_KLASSE);
  }

  /**
   * Multi value support 
   */
  private class MultiValueSupport implements Serializable{
    /**
     * values keeps the original strings and any arrays; valuesUpper holds only the upper-cased
     * single values used by contains.
     */
    private Collection values = new Vector();
    private Collection valuesUpper = new Vector();

    void addArray(String[] o){
      values.add(o);
    }

    void add(String value){
      values.add(value);
      // A null value throws here; duplicates are kept in both lists.
      valuesUpper.add(value.toUpperCase());
    }
    public boolean contains(String value){
      // Upper-casing uses the default locale, which can change matching for some letters.
      return valuesUpper.contains(value.toUpperCase());
    }    

    /**
     * Comparing all entries of string array.
     */
    public boolean containsArray(String[] o){
      if (o == null)
        return false;
      Iterator iter = values.iterator();  

      while (iter.hasNext()){
        // Only pairs are meant to be compared here; if single values were added to the same
        // instance, this cast would throw.
        String[] element = (String[])iter.next();
        if (element.length != o.length)
          continue;
        boolean found = true;
        for (int i=0; i < o.length; i++){
            // A null in the searched pair throws; a null stored element gives no match for that
            // position.
            if (!o[i].equalsIgnoreCase(element[i]))
            {
                found = false;
                break;
            }    
        }
        if (found)
            return true;
      }
      return false;
    }
    
    public Collection getValues(){
      return values;
    }    
  }  
  
  
  public void setVpKlasse(String vpKlasse) {
    this.vpKlasse = vpKlasse;
  }


  public void setVpId(String vpId) {
    this.vpId = vpId;
  }



  public String getMarketHSTCode() {
    return marketHSTCode;
  }


  public void setMarketHSTCode(String marketHSTCode) {
    this.marketHSTCode = marketHSTCode;
  }


  public String getMarketIsoCode() {
    return marketIsoCode;
  }


  public void setMarketIsoCode(String marketIsoCode) {
    this.marketIsoCode = marketIsoCode;
  }


  public String getMarketASAPCode() {
    return marketASAPCode;
  }


  public void setMarketASAPCode(String marketASAPCode) {
    this.marketASAPCode = marketASAPCode;
  }
  
  
  /*
   * Used by hasFunction to match function names prefixed with the app name
   */
  public void setPsiManager(PsiManager psiManagerReference) {
      psiManager = psiManagerReference;
  }
  

}
