package com.apptimize;

import android.os.TransactionTooLargeException;

/**
 * Exception classes that only exist on newer APIs; read only after checking the API level (15+).
 */
class ExceptionTypes
{
    static final Class<?> transactionTooLarge = TransactionTooLargeException.class;
}
