package com.torvatec.tetis.eba.psi;

import java.io.Serializable;

/**
 * Class for an entry in the PSI application table.
 * 
 */
public class AppEntry implements Serializable {
    /**
     * Name to the entry in the PSI application table.
     */
    private String entryName;

    /**
     * Link name from the application table if there is one.
     */
    private String linkName;

    /**
     * PsiParser instance the AppEntry is bound to.
     */
    private PsiParser psiParser;

    /**
     * Create an instance bound to the given parser.
     */
    public AppEntry(PsiParser psiParser) {
        // The PSI call string of this entry is built from this parser, so it must not be null when
        // getPsiCallString is called.
        this.psiParser = psiParser;
    }

    /**
     * Store the name of the PSI entry.
     * @param entryName
     */
    void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    /**
     * Returns the name of the current PSI entry.
     * @return Entry name.
     */
    public String getEntryName() {
        return entryName;
    }

    void setLinkName(String linkName) {
        this.linkName = linkName;
    }

    /**
     * Get the link name. Can be <code>null</code>.
     * @return Link name.
     */
    public String getLinkName() {
        return linkName;
    }

    /**
     * Generate the PSI call string for this entry: the basic
     * PSI call string with the entry id appended.
     * @return PSI entry string.
     */
    public String getPsiCallString() {
        // A null entry name is appended as the text "null".
        return psiParser.getPsiCallString() + "&ENTRY_ID=" + getEntryName();
    }
}
