package com.tordafen.lp7.cluster;

/**
 * The signer location attribute of a signature: postal address, locality and country
 * (empty when the attribute lacks them).
 */
public class LP7SignerLocation
{
    private String[] postalAddress;

    private String localityName;

    private String countryName;

    /**
     * Null names become empty strings, so their getters never return null.
     */
    public LP7SignerLocation(String[] postalAddress, String localityName,
            String countryName)
    {
        // The array is stored as given, not copied, and may be null.
        this.postalAddress = postalAddress;
        this.localityName = null == localityName ? "" : localityName;
        this.countryName = null == countryName ? "" : countryName;
    }

    /**
     * @return the postal address lines, or null
     */
    public String[] getPostalAddress()
    {
        return postalAddress;
    }

    public String getLocalityName()
    {
        return localityName;
    }

    public String getCountryName()
    {
        return countryName;
    }
}
