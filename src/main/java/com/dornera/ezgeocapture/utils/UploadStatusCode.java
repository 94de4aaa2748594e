/*
 * Defines the possible upload outcomes, HTTP errors and exception kinds as an enum in which each
 * constant carries an int code. A sorted map, filled once when the class loads, looks a constant
 * up by its code. A second lookup finds a constant by name and ignores the case of the input.
 */
package com.dornera.ezgeocapture.utils;

import java.util.EnumSet;
import java.util.Map;
import java.util.TreeMap;

public enum UploadStatusCode
{
    NO_ACTION( 0 ),UPLOAD_SUCCESS( 11111 ), UPLOAD_PROGRESS( 22222 ), UPLOAD_FAILED( 33333 ), UPLOAD_CANCELLED( 44444 ), SERVER_ERROR( 55555 ), BAD_REQUEST(
            400 ), ACCESS_DENIED( 401 ), FORBIDDEN( 403 ), FILE_NOT_FOUND( 404 ), INTERNAL_SERVER_ERROR( 500 ), OTHER_HTTP_ERROR( 1000 ), ILLEGAL_ARGUMENT_EXCEPTION(
                    1004 ), UNSUPPORTED_ENCODING_EXCEPTION( 1005 ), CLIENT_PROTOCOL_EXCEPTION( 1001 ), IO_EXCEPTION( 1002 ), OTHER_EXCEPTION( 1003 );

    private final int code;

    /**
     * Filled by the static block below. Enum constants are created before this initializer and
     * that block run, so every constant is in the map before any lookup.
     */
    private static final Map< Integer, UploadStatusCode > m_keyMap = new TreeMap< >( );

    static
    {
        for ( UploadStatusCode status : EnumSet.allOf( UploadStatusCode.class ) )
            m_keyMap.put( status.getCode( ), status );
    }

    UploadStatusCode( int code )
    {
        this.code = code;
    }

    public int getCode( )
    {
        return code;
    }

    /**
     * returns the name with only its first letter in upper case. NOTE: don't use ".name()"
     * instead use "toString()" to get nice string
     */
    @Override
    public String toString( )
    {
        String name = super.toString( );
        // Example: UPLOAD_SUCCESS becomes "Upload_success"; the underscore stays and only the
        // first letter keeps its case.
        return name.substring( 0, 1 ) + name.substring( 1 ).toLowerCase( );
    }

    public static UploadStatusCode uploadStatusCodeForCode( int code )
    {
        // Returns null for a code that no constant carries, for example 200.
        return m_keyMap.get( code );
    }

    public static UploadStatusCode uploadStatusCodeForString( String name )
    {
        // Upper-cases the input, so both "upload_failed" and the output of toString map back to
        // the constant. An unknown name throws IllegalArgumentException, and a null name throws
        // NullPointerException.
        return UploadStatusCode.valueOf( UploadStatusCode.class, name.toUpperCase( ) );
    }
}
