// Stand-in for Baidu location SDK's BDLocation: the address found for the device's location (null parts when none was found).
package com.baidu.location;

public class BDLocation {

    String province;    //省
    String city;        //市
    String district;    //区县

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }
}
