package com.apptimize;

/**
 * The kinds of problem the SDK reports through ProxyConfig.getErrorReporter().
 */
enum ErrorCode
{
    INVALID_VARIABLE,
    CERTIFICATE_MISMATCH,
    PRIOR_RECORD,
    DISABLED,
    CLASS_NOT_FOUND,
    EMPTY_REQUEST_BODY,
    VALUE_MISMATCH,
    PROCESS_RESULT_MISMATCH,
    DUPLICATE_NAME,
    PARSE_FAILURE
}
