package com.apptimize;

/**
 * Owner of the parameter maps of error reports ({@link CodeAttrMap}).
 */
class ParamBuilder
{
}
