package com.apptimize;

class ConverterFactory
{
    /** A converter that reads image values, handing each image URI to the collector. */
    static Converter<?, ?> create(UriCollector collector)
    {
        return new DrawableConverter(collector);
    }
}
