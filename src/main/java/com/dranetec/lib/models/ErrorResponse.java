/*
 * Holds an integer error code and a user-facing message, filled in by one of five constructors.
 * These take fixed generic defaults, a caller's message, values derived from a Volley error
 * through NetworkErrorUtil, an explicit code and message, or a mapping from an SDK error type. The
 * fields have no setters, so the pair is fixed once constructed and can only be read back through
 * the two getters.
 */
package com.dranetec.lib.models;

import com.android.volley.VolleyError;
import com.dranetec.lib.internal.common.network.NetworkErrorUtil;

public class ErrorResponse {
    private int errorCode;
    private String errorMessage;

    /**
     * Generic fallback: code 151 with a retry message, the same pair the enum switch gives in its
     * default branch.
     */
    public ErrorResponse() {
        this.errorCode = 151;
        this.errorMessage = "Something went wrong. Try again later";
    }

    /**
     * A caller's message always gets code 152, which keeps it apart from the generic 151 while the
     * caller's own text is kept.
     */
    public ErrorResponse(String errorMessage) {
        this.errorCode = 152;
        this.errorMessage = errorMessage;
    }

    /**
     * The code and the message are both derived from the same Volley error by the network utility,
     * which decides how the code is chosen.
     */
    public ErrorResponse(VolleyError error) {
        this.errorCode = NetworkErrorUtil.getErrorCode(error);
        this.errorMessage = NetworkErrorUtil.getMessage(error);
    }

    /**
     * Takes both values as given. Nothing checks them against the fixed codes this class assigns
     * elsewhere.
     */
    public ErrorResponse(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * Maps each listed error type to a fixed code and message. The cases are not in numeric order,
     * so find a value by its case, not by position. A null type throws NullPointerException at the
     * switch, as any Java switch on an enum does.
     */
    public ErrorResponse(DraneTecError.Type error) {
        switch (error) {
            case PUBLISHABLE_KEY_NOT_CONFIGURED:
                this.errorCode = 100;
                this.errorMessage = "PublishableKey not configured. " +
                        "Please set PublishableKey to proceed further. " +
                        "Refer to https://docs.dranetec.com/sdks/android/setup.html#step-2-configure-the-sdk for more information.";
                break;
            case USER_ID_NOT_CONFIGURED:
                this.errorCode = 102;
                this.errorMessage = "User not configured. " +
                        "Please set UserId to proceed further.";
                break;
            case PLAY_SERVICES_UNAVAILABLE:
                this.errorCode = 103;
                this.errorMessage = "Play Services not available. " +
                        "Please update play services to proceed further.";
                break;
            case PERMISSIONS_NOT_REQUESTED:
                this.errorCode = 104;
                this.errorMessage = "Location Permissions not granted. " +
                        "Grant Location Permission to the app to proceed further.";
                break;
            case LOCATION_SETTINGS_DISABLED:
                this.errorCode = 105;
                this.errorMessage = "Location Settings not enabled. " +
                        "Enable Location Settings to proceed further.";
                break;
            case LOCATION_SETTINGS_LOW_ACCURACY:
                this.errorCode = 106;
                this.errorMessage = "Location Settings enabled in LOW_ACCURACY mode. " +
                        "Enable them in HIGH_ACCURACY mode for better results.";
                break;
            // These two types fall through to one branch, so both report code 107 with the same
            // disabled-connection message, and a caller cannot tell them apart by code.
            case NETWORK_DISABLED:
            case NETWORK_CONNECTIVITY_ERROR:
                this.errorCode = 107;
                this.errorMessage = "Network Connection disabled. " +
                        "Please check your network connectivity and try again.";
                break;
            // Code 108 is a separate case from 107: its message speaks of a connection that is
            // unstable or unavailable, not disabled.
            case NETWORK_UNAVAILABLE:
                this.errorCode = 108;
                this.errorMessage = "Network Connection unstable or unavailable. " +
                        "Please check your network connectivity and try again.";
                break;
            case LOCATION_SETTINGS_CHANGE_UNAVAILABLE:
                this.errorCode = 112;
                this.errorMessage = "Location Services change unavailable. " +
                        "Please check your settings and try again.";
                break;
            case GOOGLE_API_CLIENT_CONN_FAILED:
                this.errorCode = 110;
                this.errorMessage = "GoogleAPIClient connection failed. " +
                        "Please try again in some time.";
                break;
            case GOOGLE_API_CLIENT_CONN_SUSPENDED:
                this.errorCode = 111;
                this.errorMessage = "GoogleAPIClient connection suspended. " +
                        "Please try again in some time.";
                break;
            // Codes 121 and 122 both concern getting the device position. 121 covers a location
            // that came back invalid without a GPS fix, and 122 covers a fetch that ran out of
            // time.
            case INVALID_LOCATION_RECEIVED:
                this.errorCode = 121;
                this.errorMessage = "Invalid Location received because of no GPS fix. " +
                        "Please try again in some time.";
                break;
            case GET_CURRENT_LOCATION_TIMED_OUT:
                this.errorCode = 122;
                this.errorMessage = "Fetching current location timed out. " +
                        "Please try again in some time.";
                break;
            case INVALID_ETA_RECEIVED:
                this.errorCode = 123;
                this.errorMessage = "Unable to fetch eta for your destination. " +
                        "Please try again.";
                break;
            case USER_IS_ALREADY_TRACKING:
                this.errorCode = 125;
                this.errorMessage = "User is already being tracked. " +
                        "Stop tracking first to proceed further.";
                break;
            case INVALID_ACTION_ID_LIST:
                this.errorCode = 141;
                this.errorMessage = "Invalid ActionId parameter. " +
                        "Please try again with valid ActionIds.";
                break;
            // The list and single short-code cases differ only in code (146 against 145) and in
            // the plural of the message. The action-id pair does the same with 141 and 143.
            case INVALID_SHORT_CODE_LIST:
                this.errorCode = 146;
                this.errorMessage = "Invalid ShortCode parameter. " +
                        "Please try again with valid ShortCodes.";
                break;
            case INVALID_SHORT_CODE:
                this.errorCode = 145;
                this.errorMessage = "Invalid ShortCode parameter. " +
                        "Please try again with valid ShortCode.";
                break;
            case INVALID_ACTION_ID:
                this.errorCode = 143;
                this.errorMessage = "Invalid ActionId parameter. " +
                        "Please try again with valid ActionId.";
                break;
            case INVALID_LOOKUP_ID:
                this.errorCode = 144;
                this.errorMessage = "Invalid LookupId parameter. " +
                        "Please try again with valid LookupId.";
                break;
            // Code 131 is the only message here that names an operation, completing an action, as
            // well as the parameter.
            case INVALID_PARAM_ACTION_ID:
                this.errorCode = 131;
                this.errorMessage = "Complete action failed. " +
                        "Action Id cannot be empty. " +
                        "Please try again with a valid Action Id.";
                break;
            case ACTION_ID_LIST_FOR_DIFFERENT_USER:
                this.errorCode = 142;
                this.errorMessage = "ActionIds belong to different users. " +
                        "Please try again with valid ActionIds.";
                break;
            // Any enum type without its own case ends up with the same 151 pair as the no-argument
            // constructor.
            default:
                this.errorCode = 151;
                this.errorMessage = "Something went wrong. Try again later";
                break;
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
