/*
 * Serves several model codes from one class by choosing each setting from the string that
 * getModel() returns at call time. Every comparison calls getModel() again, so each result follows
 * the current model. The literal is always the receiver of equals, so a null or unrecognised model
 * never throws and falls through to each method's initial value. The branches also test codes
 * absent from getModels(), such as YW01, YW03 and HW03 to HW08, and these take effect only if
 * getModel() yields them.
 */
package com.obtevia.enigma;

import com.obtevia.enigma.entity.TemperatureConstant;

public class WirusApplication extends BaseApplication {
    @Override
    public boolean isTrial() {
        return false;
    }

    @Override
    public String[] getModels() {
        // Model codes this application accepts; the branches below match these strings exactly,
        // case included.
        return new String[]{"YW00", "YW02", "SW00", "HW00", "HW01", "HW02", "HW04"};
    }

    @Override
    public int getMaxAvailabelVersion() {
        return 100;
    }

    @Override
    public Boolean showPitInLimit() {
        // Only HW01 or H001 enable the pit-in limit; every other model, including null, gets
        // false.
        if ("HW01".equals(getModel()) || "H001".equals(getModel())) {
            return true;
        }

        return false;
    }

    @Override
    public int getSubFullSWRpm(String programDate) {
        // SW00 gets 9200 and every other model 8000, the same split that getSubFullSWHis (200
        // against 100) and getNoRevLimitHis (100 against 10) use.
        if ("SW00".equals(getModel())) {
            return 9200;
        }

        return 8000;
    }

    @Override
    public int getSubFullSWHis() {
        if ("SW00".equals(getModel())) {
            return 200;
        }

        return 100;
    }

    @Override
    public int getNoRevLimitHis() {
        if ("SW00".equals(getModel())) {
            return 100;
        }

        return 10;
    }

    @Override
    public Boolean showTemperature() {
        // YW02 or Y002 turn temperature display on here and select temperature 1 in
        // whichTemperature; all other models show none and select 0.
        if ("YW02".equals(getModel()) || "Y002".equals(getModel())) {
            return true;
        }

        return false;
    }

    @Override
    public int whichTemperature() {
        if ("YW02".equals(getModel()) || "Y002".equals(getModel())) {
            return 1;
        }

        return 0;
    }

    @Override
    public TemperatureConstant getTemperatureConstant() {
        if ("YW02".equals(getModel()) || "Y002".equals(getModel())) {
            return new TemperatureConstant(getApplicationContext(), "temperature-majesty");
        }

        return new TemperatureConstant(getApplicationContext(), "temperature-majesty");
    }

    @Override
    public int getTPS_LowDefault() {
        // Starts from the YW00 value, so any code not listed keeps 568, and the else-if chain
        // stops at the first match. Example: getModel() returning "HW04" fails every earlier test
        // and sets 406, the same constant that Zoomer_XApplication returns.
        int v = 568;

        if ("YW00".equals(getModel()) || "YW01".equals(getModel())) {
            v = 568;
        } else if ("YW02".equals(getModel())) {
            v = 522;
        } else if ("YW03".equals(getModel())) {
            v = 553;
        } else if ("SW00".equals(getModel())) {
            v = 559;
        } else if ("HW00".equals(getModel())) {
            v = 376;
        } else if ("HW01".equals(getModel())) {
            v = 423;
        } else if ("HW02".equals(getModel())) {
            v = 461;
        } else if ("HW03".equals(getModel())) {
            v = 409;
        } else if ("HW04".equals(getModel())) {
            v = 406;
        } else if ("HW05".equals(getModel())) {
            v = 418;
        } else if ("HW06".equals(getModel())) {
            v = 464;
        } else if ("HW07".equals(getModel())) {
            v = 434;
        } else if ("HW08".equals(getModel())) {
            v = 461;
        }

        return v;
    }

    @Override
    public int getTPS_HiDefault() {
        // Same chain shape as getTPS_LowDefault with default 3292; for example "YW02" yields 3188
        // and "HW04" yields 3604.
        int v = 3292;

        if ("YW00".equals(getModel()) || "YW01".equals(getModel())) {
            v = 3292;
        } else if ("YW02".equals(getModel())) {
            v = 3188;
        } else if ("YW03".equals(getModel())) {
            v = 3227;
        } else if ("SW00".equals(getModel())) {
            v = 3262;
        } else if ("HW00".equals(getModel())) {
            v = 3562;
        } else if ("HW01".equals(getModel())) {
            v = 3581;
        } else if ("HW02".equals(getModel())) {
            v = 3684;
        } else if ("HW03".equals(getModel())) {
            v = 3653;
        } else if ("HW04".equals(getModel())) {
            v = 3604;
        } else if ("HW05".equals(getModel())) {
            v = 3623;
        } else if ("HW06".equals(getModel())) {
            v = 3648;
        } else if ("HW07".equals(getModel())) {
            v = 3640;
        } else if ("HW08".equals(getModel())) {
            v = 3684;
        }

        return v;
    }

    @Override
    public int getTPS_LowUnder() {
        // All Y-series codes and SW00 share 401. The H-series splits between 204 for HW00 and HW02
        // and 237 for the rest, and unlisted codes keep 401.
        int v = 401;

        if ("YW00".equals(getModel()) || "YW01".equals(getModel()) || "YW02".equals(getModel()) || "YW03".equals(getModel()) || "SW00".equals(getModel())) {
            v = 401;
        } else if ("HW00".equals(getModel())) {
            v = 204;
        } else if ("HW01".equals(getModel())) {
            v = 237;
        } else if ("HW02".equals(getModel())) {
            v = 204;
        } else if ("HW03".equals(getModel())) {
            v = 237;
        } else if ("HW04".equals(getModel())) {
            v = 237;
        } else if ("HW05".equals(getModel())) {
            v = 237;
        } else if ("HW06".equals(getModel())) {
            v = 237;
        } else if ("HW07".equals(getModel())) {
            v = 237;
        } else if ("HW08".equals(getModel())) {
            v = 237;
        }

        return v;
    }

    @Override
    public int getTPS_LowUpper() {
        // Y-series codes keep 982 and SW00 drops to 819. H-series codes use 573, except HW08,
        // which uses 655.
        int v = 982;

        if ("YW00".equals(getModel()) || "YW01".equals(getModel()) || "YW02".equals(getModel()) || "YW03".equals(getModel())) {
            v = 982;
        } else if ("SW00".equals(getModel())) {
            v = 819;
        } else if ("HW00".equals(getModel())) {
            v = 573;
        } else if ("HW01".equals(getModel())) {
            v = 573;
        } else if ("HW02".equals(getModel())) {
            v = 573;
        } else if ("HW03".equals(getModel())) {
            v = 573;
        } else if ("HW04".equals(getModel())) {
            v = 573;
        } else if ("HW05".equals(getModel())) {
            v = 573;
        } else if ("HW06".equals(getModel())) {
            v = 573;
        } else if ("HW07".equals(getModel())) {
            v = 573;
        } else if ("HW08".equals(getModel())) {
            v = 655;
        }

        return v;
    }

    @Override
    public int getTPS_HiUnder() {
        // Default 3104 covers YW00, YW01, YW03 and SW00, while YW02 gets 3022. H-series codes use
        // 3431, except HW00, HW02, HW07 and HW08, which use 2866.
        int v = 3104;

        if ("YW00".equals(getModel()) || "YW01".equals(getModel())) {
            v = 3104;
        } else if ("YW02".equals(getModel())) {
            v = 3022;
        } else if ("YW03".equals(getModel()) || "SW00".equals(getModel())) {
            v = 3104;
        } else if ("HW00".equals(getModel())) {
            v = 2866;
        } else if ("HW01".equals(getModel())) {
            v = 3431;
        } else if ("HW02".equals(getModel())) {
            v = 2866;
        } else if ("HW03".equals(getModel())) {
            v = 3431;
        } else if ("HW04".equals(getModel())) {
            v = 3431;
        } else if ("HW05".equals(getModel())) {
            v = 3431;
        } else if ("HW06".equals(getModel())) {
            v = 3431;
        } else if ("HW07".equals(getModel())) {
            v = 2866;
        } else if ("HW08".equals(getModel())) {
            v = 2866;
        }

        return v;
    }

    @Override
    public int getTPS_HiUpper() {
        // Y-series codes keep 3849, a value HW08 shares. SW00 gets 3521, HW01 3767 and HW02 3890,
        // and the remaining H-series codes get 3808.
        int v = 3849;

        if ("YW00".equals(getModel()) || "YW01".equals(getModel()) || "YW02".equals(getModel()) || "YW03".equals(getModel())) {
            v = 3849;
        } else if ("SW00".equals(getModel())) {
            v = 3521;
        } else if ("HW00".equals(getModel())) {
            v = 3808;
        } else if ("HW01".equals(getModel())) {
            v = 3767;
        } else if ("HW02".equals(getModel())) {
            v = 3890;
        } else if ("HW03".equals(getModel())) {
            v = 3808;
        } else if ("HW04".equals(getModel())) {
            v = 3808;
        } else if ("HW05".equals(getModel())) {
            v = 3808;
        } else if ("HW06".equals(getModel())) {
            v = 3808;
        } else if ("HW07".equals(getModel())) {
            v = 3808;
        } else if ("HW08".equals(getModel())) {
            v = 3849;
        }

        return v;
    }
}
