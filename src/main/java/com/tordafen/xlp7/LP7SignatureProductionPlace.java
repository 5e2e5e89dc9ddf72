package com.tordafen.xlp7;

/**
 * The place where a signature was produced, as its SignatureProductionPlace element gives it;
 * a part that the element lacks is empty.
 */
public class LP7SignatureProductionPlace
{
    /**
     * Never null: missing parts are stored as empty strings.
     */
    private final String city;
    private final String stateOrProvince;
    private final String countryName;

    public LP7SignatureProductionPlace(String city, String stateOrProvince, String countryName)
    {
        // Null parts become empty here, so callers can print any part without a null check.
        this.city = null == city ? "" : city;
        this.stateOrProvince = null == stateOrProvince ? "" : stateOrProvince;
        this.countryName = null == countryName ? "" : countryName;
    }

    public String getCity()
    {
        return city;
    }

    public String getStateOrProvince()
    {
        return stateOrProvince;
    }

    public String getCountryName()
    {
        return countryName;
    }
}
