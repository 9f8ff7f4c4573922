/*
 * Resolves server base addresses and HTTP timeouts from two inputs: the build-environment flags in
 * SystemUtils and the country saved in the InsightSCSSP shared preferences. Every method rereads
 * the preferences on each call and treats the country as "Other" unless the country_stored flag is
 * true, so a change of country takes effect on the next call. Environment checks run in a fixed
 * order and the first true flag wins. Country strings are matched exactly and case-sensitively,
 * and any value that is not listed falls to the default branch.
 */
package com.zalritra.httprequest;

import android.content.Context;

import com.zalritra.bean.OPSettingInfo;
import com.zalritra.delivery.ShareDataUtils;
import com.zalritra.delivery.SystemUtils;

public class Api {

    /**
     * Public and non-final, so any caller can reassign it, and every later reader then sees the
     * new value; it starts empty.
     */
    public static String LoginUrl = "";
    public static String TIMEOUT_URL = "https://www.google.com:81";

    /**
     * Only the production flag changes the result. Dev and every other environment resolve to the
     * same UAT host that the local variable starts with, and the stored country is not consulted.
     */
    public static String getTmsApiEndPoint(Context context) {

        String API_ENDPOINT = "https://uat-tms.carrier-hub.example";

        if(SystemUtils.isProd(context))
        {
            API_ENDPOINT = "https://tms.carrier-hub.example";
        }
        else if(SystemUtils.isDev(context))
        {
            API_ENDPOINT = "https://uat-tms.carrier-hub.example";
        }
        else
        {
            API_ENDPOINT = "https://uat-tms.carrier-hub.example";
        }
        return API_ENDPOINT;
    }

    public static String getMarketApiBaseUrl(Context context) {

        // Every case and default branch below assigns a host, so this empty initial value is never
        // returned.
        String MARKET_API_BASE_URL = "";

        // A switch on a String throws NullPointerException when the value is null, so these
        // switches need a non-null country from the preferences.
        String country = "Other";
        if (ShareDataUtils.getSharedBooleanData(context, "InsightSCSSP", "country_stored")) {
            country = ShareDataUtils.getSharedStringData(context, "InsightSCSSP", "country");
        }

        // Only production is singled out here; dev, demo, pre-prod and local builds all take the
        // UAT switch below.
        if(SystemUtils.isProd(context))
        {
            // In production only China and Pakistan get their own hosts; every other country,
            // listed or not, shares the main host.
            switch (country) {
                case "Other": MARKET_API_BASE_URL = "https://tms.carrier-hub.example";
                    break;
                case "China": MARKET_API_BASE_URL = "https://cn-tms.carrier-hub.example";
                    break;
                case "Indonesia": MARKET_API_BASE_URL = "https://tms.carrier-hub.example";
                    break;
                case "Hong Kong": MARKET_API_BASE_URL = "https://tms.carrier-hub.example";
                    break;
                case "Pakistan": MARKET_API_BASE_URL = "https://pk-tms.carrier-hub.example";
                    break;
                case "India": MARKET_API_BASE_URL = "https://tms.carrier-hub.example";
                    break;
                case "US": MARKET_API_BASE_URL = "https://tms.carrier-hub.example";
                    break;
                default: MARKET_API_BASE_URL = "https://tms.carrier-hub.example";
                    break;
            }
        }
        else
        {
            // Outside production only the US has a separate host. Example: "Philippines" is not
            // listed, so it reaches default and gets the shared UAT market host.
            switch (country) {
                case "Other": MARKET_API_BASE_URL = "https://uat-market.carrier-hub.example";
                    break;
                case "China": MARKET_API_BASE_URL = "https://uat-market.carrier-hub.example";
                    break;
                case "Indonesia": MARKET_API_BASE_URL = "https://uat-market.carrier-hub.example";
                    break;
                case "Hong Kong": MARKET_API_BASE_URL = "https://uat-market.carrier-hub.example";
                    break;
                case "Pakistan": MARKET_API_BASE_URL = "https://uat-market.carrier-hub.example";
                    break;
                case "India": MARKET_API_BASE_URL = "https://uat-market.carrier-hub.example";
                    break;
                case "US": MARKET_API_BASE_URL = "https://us-uat-market.carrier-hub.example";
                    break;
                default: MARKET_API_BASE_URL = "https://uat-market.carrier-hub.example";
                    break;
            }
        }
        return MARKET_API_BASE_URL;
    }

    /**
     * Checks production, dev, demo and pre-prod in that order, and uses the UAT switch when none
     * of them is set. In production and in the UAT switch, every country maps to one host.
     */
    public static String getTmsApiBaseUrl(Context context) {

        String TMS_API_BASE_URL = "";

        String country = "Other";
        if (ShareDataUtils.getSharedBooleanData(context, "InsightSCSSP", "country_stored")) {
            country = ShareDataUtils.getSharedStringData(context, "InsightSCSSP", "country");
        }

        if(SystemUtils.isProd(context))
        {
            switch (country) {
                case "Other": TMS_API_BASE_URL = "https://transport.freight-suite.example";
                    break;
                case "China": TMS_API_BASE_URL = "https://transport.freight-suite.example";
                    break;
                case "Indonesia": TMS_API_BASE_URL = "https://transport.freight-suite.example";
                    break;
                case "Hong Kong": TMS_API_BASE_URL = "https://transport.freight-suite.example";
                    break;
                case "Pakistan": TMS_API_BASE_URL = "https://transport.freight-suite.example";
                    break;
                case "India": TMS_API_BASE_URL = "https://transport.freight-suite.example";
                    break;
                case "US": TMS_API_BASE_URL = "https://transport.freight-suite.example";
                    break;
                default: TMS_API_BASE_URL = "https://transport.freight-suite.example";
                    break;
            }
        }
        else if(SystemUtils.isDev(context))
        {
            // Dev, demo and pre-prod each use one fixed host whatever country is stored, and each
            // shares that host with the matching branch of getApiUrl.
            TMS_API_BASE_URL = "https://sf1.carrier-hub.example";
        }
        else if(SystemUtils.isDemo(context))
        {
            TMS_API_BASE_URL = "https://sg4-demo.carrier-hub.example";
        }
        else if(SystemUtils.isPreProd(context))
        {
            TMS_API_BASE_URL = "https://sg2-preprod.carrier-hub.example";
        }
        else
        {
            // Reached when none of the four flags is set; every country resolves to the same UAT
            // TMS host.
            switch (country) {
                case "Other": TMS_API_BASE_URL = "https://uat-tms.carrier-hub.example";
                    break;
                case "China": TMS_API_BASE_URL = "https://uat-tms.carrier-hub.example";
                    break;
                case "Indonesia": TMS_API_BASE_URL = "https://uat-tms.carrier-hub.example";
                    break;
                case "Hong Kong": TMS_API_BASE_URL = "https://uat-tms.carrier-hub.example";
                    break;
                case "Pakistan": TMS_API_BASE_URL = "https://uat-tms.carrier-hub.example";
                    break;
                case "India": TMS_API_BASE_URL = "https://uat-tms.carrier-hub.example";
                    break;
                case "US": TMS_API_BASE_URL = "https://uat-tms.carrier-hub.example";
                    break;
                default: TMS_API_BASE_URL = "https://uat-tms.carrier-hub.example";
                    break;
            }
        }
        return TMS_API_BASE_URL;
    }

    /**
     * Uses the same environment order as getTmsApiBaseUrl, with a local branch between demo and
     * pre-prod. A build with both the demo and local flags set therefore resolves to the demo
     * host.
     */
    public static String getApiUrl(Context context) {

        String API_BASE_URL = "";

        String country = "Other";
        if (ShareDataUtils.getSharedBooleanData(context, "InsightSCSSP", "country_stored")) {
            country = ShareDataUtils.getSharedStringData(context, "InsightSCSSP", "country");
        }

        // As in the TMS lookup, production sends every country to one API host.
        if(SystemUtils.isProd(context))
        {
            switch (country) {
                case "Other": API_BASE_URL = "https://api.freight-suite.example";
                    break;
                case "China": API_BASE_URL = "https://api.freight-suite.example";
                    break;
                case "Indonesia": API_BASE_URL = "https://api.freight-suite.example";
                    break;
                case "Hong Kong": API_BASE_URL = "https://api.freight-suite.example";
                    break;
                case "Pakistan": API_BASE_URL = "https://api.freight-suite.example";
                    break;
                case "India": API_BASE_URL = "https://api.freight-suite.example";
                    break;
                case "US": API_BASE_URL = "https://api.freight-suite.example";
                    break;
                default: API_BASE_URL = "https://api.freight-suite.example";
                    break;
            }
        }
        else if(SystemUtils.isDev(context))
        {
            API_BASE_URL = "https://sf1.carrier-hub.example";
        }
        else if(SystemUtils.isDemo(context))
        {
            API_BASE_URL = "https://sg4-demo.carrier-hub.example";
        }
        else if(SystemUtils.isLocal(context))
        {
            // Plain HTTP to a fixed private-network address on port 8080, for builds flagged as
            // local.
            API_BASE_URL = "http://192.168.100.50:8080";
        }
        else if(SystemUtils.isPreProd(context))
        {
            API_BASE_URL = "https://sg2-preprod.carrier-hub.example";
        }
        else
        {
            // Only this fallback branch consults the custom endpoint from OPSettingInfo;
            // production, dev, demo, local and pre-prod ignore it.
            API_BASE_URL = OPSettingInfo.getCustomEndPoint(context);
            // Null is tested first, so equals is never called on null. An empty string, or the
            // literal text null in any letter case, also counts as no custom endpoint.
            if(API_BASE_URL == null || API_BASE_URL.equals("") || API_BASE_URL.equalsIgnoreCase("null")) {
                // Without a custom endpoint, each listed country gets its own UAT API host.
                // Example: when country_stored is false the country is forced to "Other", which
                // maps to the same host as the default branch.
                switch (country) {
                    case "Other": API_BASE_URL = "https://uat-api.carrier-hub.example";
                        break;
                    case "China": API_BASE_URL = "https://cn-uat-api.carrier-hub.example";
                        break;
                    case "Indonesia": API_BASE_URL = "https://id-uat-api.carrier-hub.example";
                        break;
                    case "Hong Kong": API_BASE_URL = "https://hk-uat-api.carrier-hub.example";
                        break;
                    case "Pakistan": API_BASE_URL = "https://pk-uat-api.carrier-hub.example";
                        break;
                    case "India": API_BASE_URL = "https://in-uat-api.carrier-hub.example";
                        break;
                    case "US": API_BASE_URL = "https://us-uat-api.carrier-hub.example";
                        break;
                    default: API_BASE_URL = "https://uat-api.carrier-hub.example";
                        break;
                }
            }
        }
        return API_BASE_URL;
    }

    /**
     * Connection timeout in milliseconds, chosen by country and HTTP method; the method is compared
     * case-sensitively, so "get" falls to the last branch.
     */
    public static int getApiConTimeout(Context context, String method) {
        // Starting value only; every path through the switch overwrites it.
        int apiConnectionTimeout = 30000;
        String country = "Other";

        if (ShareDataUtils.getSharedBooleanData(context, "InsightSCSSP", "country_stored")) {
            country = ShareDataUtils.getSharedStringData(context, "InsightSCSSP", "country");
        }

        // There are three groups. Other, Hong Kong and unlisted countries get 30 s for every
        // method. China, Indonesia and Pakistan get 20 s, or 30 s for PUT. India, US and
        // Philippines get 3 s for GET, 30 s for PUT, and 5 s for POST and any other method.
        switch (country) {
            case "Other": apiConnectionTimeout = 30000;
                break;
            case "China":
            {
                // method is read only in these per-method branches, so a null method throws
                // NullPointerException for these countries but not for Other or Hong Kong.
                if (method.equals("GET")) {
                    apiConnectionTimeout = 20000;
                } else if (method.equals("POST")) {
                    apiConnectionTimeout = 20000;
                } else if (method.equals("PUT")) {
                    apiConnectionTimeout = 30000;
                } else {
                    apiConnectionTimeout = 20000;
                }

            }
            break;
            case "Indonesia":
            {
                if (method.equals("GET")) {
                    apiConnectionTimeout = 20000;
                } else if (method.equals("POST")) {
                    apiConnectionTimeout = 20000;
                } else if (method.equals("PUT")) {
                    apiConnectionTimeout = 30000;
                } else {
                    apiConnectionTimeout = 20000;
                }

            }
            break;
            case "Hong Kong":
                apiConnectionTimeout = 30000;
                break;
            case "Pakistan": {
                if (method.equals("GET")) {
                    apiConnectionTimeout = 20000;
                } else if (method.equals("POST")) {
                    apiConnectionTimeout = 20000;
                } else if (method.equals("PUT")) {
                    apiConnectionTimeout = 30000;
                } else {
                    apiConnectionTimeout = 20000;
                }
            }
            break;
            // Example: country "India" with method "DELETE" fails all three equals tests and gets
            // 5000 ms.
            case "India": {
                if (method.equals("GET")) {
                    apiConnectionTimeout = 3000;
                } else if (method.equals("POST")) {
                    apiConnectionTimeout = 5000;
                } else if (method.equals("PUT")) {
                    apiConnectionTimeout = 30000;
                } else {
                    apiConnectionTimeout = 5000;
                }
            }
            break;
            case "US": {
                if (method.equals("GET")) {
                    apiConnectionTimeout = 3000;
                } else if (method.equals("POST")) {
                    apiConnectionTimeout = 5000;
                } else if (method.equals("PUT")) {
                    apiConnectionTimeout = 30000;
                } else {
                    apiConnectionTimeout = 5000;
                }
            }
            break;
            // Philippines appears only in the two timeout methods; the URL methods send it to
            // their default branches.
            case "Philippines": {
                if (method.equals("GET")) {
                    apiConnectionTimeout = 3000;
                } else if (method.equals("POST")) {
                    apiConnectionTimeout = 5000;
                } else if (method.equals("PUT")) {
                    apiConnectionTimeout = 30000;
                } else {
                    apiConnectionTimeout = 5000;
                }
            }
            break;
            default:
                apiConnectionTimeout = 30000;
                break;
        }

        return apiConnectionTimeout;
    }

    /**
     * Socket timeout in milliseconds, chosen the same way as the connection timeout, with
     * exact-case method names and the stored country. The base is 5 s for Other, Hong Kong and
     * unlisted countries.
     */
    public static int getApiSocTimeout(Context context, String method) {
        int apiSocketTimeout = 5000;
        String country = "Other";
        if (ShareDataUtils.getSharedBooleanData(context, "InsightSCSSP", "country_stored")) {
            country = ShareDataUtils.getSharedStringData(context, "InsightSCSSP", "country");
        }

        // China, Indonesia and Pakistan get 20 s, or 30 s for PUT. India, US and Philippines stay
        // at 5 s except 30 s for PUT. So PUT gets 30 s for every country that branches on method.
        switch (country) {
            case "Other": apiSocketTimeout = 5000;
                break;
            case "China":
            {
                if (method.equals("GET")) {
                    apiSocketTimeout = 20000;
                } else if (method.equals("POST")) {
                    apiSocketTimeout = 20000;
                } else if (method.equals("PUT")) {
                    apiSocketTimeout = 30000;
                } else {
                    apiSocketTimeout = 20000;
                }
            }
            break;
            case "Indonesia":
            {
                if (method.equals("GET")) {
                    apiSocketTimeout = 20000;
                } else if (method.equals("POST")) {
                    apiSocketTimeout = 20000;
                } else if (method.equals("PUT")) {
                    apiSocketTimeout = 30000;
                } else {
                    apiSocketTimeout = 20000;
                }
            }
            break;
            case "Hong Kong": apiSocketTimeout = 5000;
                break;
            case "Pakistan": {
                if (method.equals("GET")) {
                    apiSocketTimeout = 20000;
                } else if (method.equals("POST")) {
                    apiSocketTimeout = 20000;
                } else if (method.equals("PUT")) {
                    apiSocketTimeout = 30000;
                } else {
                    apiSocketTimeout = 20000;
                }
            }
            break;
            case "India": {
                if (method.equals("GET")) {
                    apiSocketTimeout = 5000;
                } else if (method.equals("POST")) {
                    apiSocketTimeout = 5000;
                } else if (method.equals("PUT")) {
                    apiSocketTimeout = 30000;
                } else {
                    apiSocketTimeout = 5000;
                }
            }
            break;
            // Example: country "US" with method "PUT" gives 30000 ms here and also 30000 ms as its
            // connection timeout. GET gives 5000 ms here against 3000 ms for connecting.
            case "US": {
                if (method.equals("GET")) {
                    apiSocketTimeout = 5000;
                } else if (method.equals("POST")) {
                    apiSocketTimeout = 5000;
                } else if (method.equals("PUT")) {
                    apiSocketTimeout = 30000;
                } else {
                    apiSocketTimeout = 5000;
                }
            }
            break;
            case "Philippines": {
                if (method.equals("GET")) {
                    apiSocketTimeout = 5000;
                } else if (method.equals("POST")) {
                    apiSocketTimeout = 5000;
                } else if (method.equals("PUT")) {
                    apiSocketTimeout = 30000;
                } else {
                    apiSocketTimeout = 5000;
                }
            }
            break;
            default:
                apiSocketTimeout = 5000;
                break;
        }

        return apiSocketTimeout;
    }


}
