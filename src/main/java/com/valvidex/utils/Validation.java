/*
 * Checks MagicAuth request fields with static methods. Each method throws a MagicAuthError with
 * HTTP status 400 and an error code for the first rule broken, and returns normally otherwise.
 * validatePrepareRequest is the entry point. It applies use-case requirements only when the
 * request does not carry a parent session id, then checks the format of the phone number, PLMN and
 * consent data only when they are present. The per-field validators treat null as nothing to
 * check, so required fields are enforced only through use_case and validateUseCaseRequirements.
 */
package com.valvidex.utils;

import com.valvidex.exceptions.MagicAuthError;
import com.valvidex.exceptions.MagicAuthErrorCode;
import com.valvidex.services.dto.MagicAuthDtos;

import java.util.regex.Pattern;

/**
 * Validation utilities for MagicAuth requests
 */
public class Validation {

    /**
     * Java's default \d matches only 0-9, so "310" passes while "31" and "3100" fail.
     */
    private static final Pattern MCC_PATTERN = Pattern.compile("^\\d{3}$");
    /**
     * Two or three digits: "26" and "260" pass, "2" fails.
     */
    private static final Pattern MNC_PATTERN = Pattern.compile("^\\d{2,3}$");

    /**
     * Validates phone number format (E.164)
     */
    public static void validatePhoneNumber(String phoneNumber) throws MagicAuthError {
        // Missing phone numbers are accepted here; whether one is required is decided in
        // validateUseCaseRequirements.
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            return;
        }

        if (!phoneNumber.startsWith("+")) {
            throw new MagicAuthError(
                    MagicAuthErrorCode.INVALID_PHONE_NUMBER.getCode(),
                    400,
                    "Phone number must be in E.164 format (start with +)");
        }

        // Runs before the length test, so "+1 555-0100" reports invalid characters rather than a
        // length error.
        if (phoneNumber.contains(" ") || phoneNumber.contains("-")) {
            throw new MagicAuthError(
                    MagicAuthErrorCode.INVALID_PHONE_NUMBER.getCode(),
                    400,
                    "Phone number contains invalid characters");
        }

        // Drops the plus and counts what remains: "+14155550123" leaves 11 characters and passes,
        // while "+" alone leaves 0 and is too short.
        String digitsOnly = phoneNumber.substring(1);
        if (digitsOnly.length() < 1 || digitsOnly.length() > 15) {
            throw new MagicAuthError(
                    MagicAuthErrorCode.INVALID_PHONE_NUMBER.getCode(),
                    400,
                    digitsOnly.length() < 1 ? "Phone number is too short" : "Phone number is too long");
        }

        // Runs after the length check, so a 16-character tail of letters is reported as too long
        // rather than as invalid characters.
        if (!digitsOnly.matches("\\d+")) {
            throw new MagicAuthError(
                    MagicAuthErrorCode.INVALID_PHONE_NUMBER.getCode(),
                    400,
                    "Phone number contains invalid characters");
        }
    }

    /**
     * Validates PLMN format
     */
    public static void validatePLMN(MagicAuthDtos.PLMN plmn) throws MagicAuthError {
        if (plmn == null) {
            return;
        }

        // The null test comes first because Pattern.matcher throws on null; MCC is checked before
        // MNC, so when both are bad only the MCC message is reported.
        if (plmn.getMcc() == null || !MCC_PATTERN.matcher(plmn.getMcc()).matches()) {
            throw new MagicAuthError(
                    MagicAuthErrorCode.VALIDATION_ERROR.getCode(),
                    400,
                    "Invalid MCC format (must be 3 digits)");
        }

        if (plmn.getMnc() == null || !MNC_PATTERN.matcher(plmn.getMnc()).matches()) {
            throw new MagicAuthError(
                    MagicAuthErrorCode.VALIDATION_ERROR.getCode(),
                    400,
                    "Invalid MNC format (must be 2-3 digits)");
        }
    }

    /**
     * Validates consent data
     */
    public static void validateConsentData(MagicAuthDtos.ConsentData consentData) throws MagicAuthError {
        if (consentData == null) {
            return;
        }

        // Once a consent object exists, both text and policy link must be non-empty;
        // whitespace-only values still pass.
        if (consentData.getConsentText() == null || consentData.getConsentText().isEmpty()) {
            throw new MagicAuthError(
                    MagicAuthErrorCode.VALIDATION_ERROR.getCode(),
                    400,
                    "Consent text is required when consent data is provided");
        }

        if (consentData.getPolicyLink() == null || consentData.getPolicyLink().isEmpty()) {
            throw new MagicAuthError(
                    MagicAuthErrorCode.VALIDATION_ERROR.getCode(),
                    400,
                    "Policy link is required when consent data is provided");
        }
    }

    /**
     * Validates use case requirements
     */
    public static void validateUseCaseRequirements(
            MagicAuthDtos.UseCase useCase,
            String phoneNumber,
            MagicAuthDtos.PLMN plmn) throws MagicAuthError {

        if (useCase == null) {
            return;
        }

        switch (useCase) {
            case VERIFY_PHONE_NUMBER:
                // Only presence is required here; the E.164 format is checked afterwards by
                // validatePrepareRequest.
                if (phoneNumber == null || phoneNumber.isEmpty()) {
                    throw new MagicAuthError(
                            MagicAuthErrorCode.MISSING_PARAMETERS.getCode(),
                            400,
                            "phone_number is required for VerifyPhoneNumber use case");
                }
                break;
            case GET_PHONE_NUMBER:
                // Throws only when both routes are missing: for example, a null phone with plmn
                // {mcc "310", mnc null} fails. Digit formats are not checked here.
                if ((phoneNumber == null || phoneNumber.isEmpty())
                        && (plmn == null || plmn.getMcc() == null || plmn.getMnc() == null)) {
                    throw new MagicAuthError(
                            MagicAuthErrorCode.MISSING_PARAMETERS.getCode(),
                            400,
                            "Either phone_number or plmn (mcc and mnc) is required for GetPhoneNumber use case");
                }
                break;
            // Other use cases add no presence requirements.
            default:
                break;
        }
    }

    /**
     * Validates prepare request
     */
    public static void validatePrepareRequest(MagicAuthDtos.PrepareRequest request) throws MagicAuthError {
        // The request itself must be non-null; a parent session id counts only when it is
        // non-empty.
        boolean hasParentSession = request.getOptions() != null
                && request.getOptions().getParentSessionId() != null
                && !request.getOptions().getParentSessionId().isEmpty();

        // When inheriting from a parent session, use_case may be null and the use-case
        // requirements are skipped, but any fields that are supplied are still format-checked
        // below.
        if (!hasParentSession) {
            if (request.getUseCase() == null) {
                throw new MagicAuthError(
                        MagicAuthErrorCode.VALIDATION_ERROR.getCode(),
                        400,
                        "use_case is required when not inheriting from parent session");
            }
            validateUseCaseRequirements(request.getUseCase(), request.getPhoneNumber(), request.getPlmn());
        }

        if (request.getPhoneNumber() != null && !request.getPhoneNumber().isEmpty()) {
            validatePhoneNumber(request.getPhoneNumber());
        }

        // A null PLMN or null consent data skips these checks entirely.
        if (request.getPlmn() != null) {
            validatePLMN(request.getPlmn());
        }

        if (request.getConsentData() != null) {
            validateConsentData(request.getConsentData());
        }
    }
}
