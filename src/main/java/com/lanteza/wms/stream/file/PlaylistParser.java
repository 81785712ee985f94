/*
 * Declares a playlist parser type that has no methods, so it only serves as a marker for the
 * classes that implement it.
 */
package com.lanteza.wms.stream.file;

public interface PlaylistParser
{
}
