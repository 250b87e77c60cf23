package com.velrorex.oversea.sdk.base;

/**
 * One entry of the phone code list (mobileCodeList reply, read with Gson): the country name, its
 * dial code and its ISO code, which names its flag asset.
 */
public class Country {
    private String name;
    private String code;
    private String countryCode;

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
