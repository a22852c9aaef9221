package com.fenlenex.scms.asap.amet.rec.model;

import java.io.Serializable;

public class AmetMessage implements Serializable {
    
    private String url;
    private String account;
    private long timestamp;
    /**
     * Dealer fields start empty rather than null, while url and account start null.
     */
    private String domesticDealer = "";
    private String dealer = "";
    private String subsidaryId = "";
    
    private static final String DEFAULT_SUBSIDARY = "AG";
    
    public AmetMessage() {
        super();
    }
    
    /**
     * @param subsidaryId The subsidaryId to set.
     */
    public void setSubsidaryId(String subsidaryId) {
        this.subsidaryId = subsidaryId;
    }
    
    /**
     * @return Returns the subsidaryId.
     */
    public String getSubsidaryId() {
        // A null or whitespace-only id reads as "AG", though the stored field stays unchanged.
        return (subsidaryId == null || subsidaryId.trim().length() == 0) ? DEFAULT_SUBSIDARY : subsidaryId;
    }
    
    public void setAccount(String string) {
        account = string;
    }
    
    public String getAccount() {
        return account;
    }
    
    public void setUrl(String string) {
        url = string;
    }
    
    public String getUrl() {
        return url;
    }
    
    public void setTimestamp(long l) {
        timestamp = l;
    }
    
    public long getTimestamp() {
        return timestamp;
    }
    
    public void setDomesticDealer(String dealer) {
        domesticDealer = dealer;
    }
    
    /**
     * @return Returns the domesticDealer.
     */
    public String getDomesticDealer() {
        return domesticDealer;
    }
    
    /**
     * @param dealer The dealer to set.
     */
    public void setDealer(String dealer) {
        this.dealer = dealer;
    }
    
    /**
     * @return Returns the dealer.
     */
    public String getDealer() {
        return dealer;
    }
    
    /**
     * wandelt die Nachricht in XML-Stringrepresentation um
     * 
     * @return string XML
     */
    public String toXML() {
        // Uses the raw fields, escaped, so a blank subsidary id is written empty here but as "AG" by
        // AccessRecordList, and null fields appear as the text "null".
        StringBuffer xml = new StringBuffer("<record>");
        xml.append("<url>" + AccessRecordList.escape(String.valueOf(url)) + "</url>");
        xml.append("<account>" + AccessRecordList.escape(String.valueOf(account)) + "</account>");
        xml.append("<timestamp>" + timestamp + "</timestamp>");
        xml.append("<dealer>" + AccessRecordList.escape(String.valueOf(dealer)) + "</dealer>");
        xml.append("<domesticdealer>" + AccessRecordList.escape(String.valueOf(domesticDealer)) + "</domesticdealer>");
        xml.append("<subsidaryid>" + AccessRecordList.escape(String.valueOf(subsidaryId)) + "</subsidaryid>");
        xml.append("</record>");
        return xml.toString();
    }
    
    /**
     * Die Implementierung vergleicht die XML-Representation der beiden
     * Nachrichten
     * 
     * @param o ist ein AmetMessage Object
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object o) {
        // Two messages are equal when their XML strings match, for example both with url "a",
        // account "b", timestamp 5 and empty dealers. hashCode matches it.
        if (o instanceof AmetMessage) {
            AmetMessage m = (AmetMessage) o;
            return m.toXML().equals(toXML());
        }
        return false;
    }
    
    public int hashCode() {
        return toXML().hashCode();
    }
    
}
