package com.tordafen.xlp7;

/**
 * The place where a signature was produced, as its SignatureProductionPlace element gives it.
 */
public class LP7SignatureProductionPlace
{
    private final String city;
    private final String stateOrProvince;
    private final String countryName;

    public LP7SignatureProductionPlace(String city, String stateOrProvince, String countryName)
    {
        this.city = city;
        this.stateOrProvince = stateOrProvince;
        this.countryName = countryName;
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
