/*
 * Plain mutable holder of four text tags; any field not set stays null.
 */
package com.elrizo.sushantsinghrajputsongs;

/**
 * The tags read from a song file.
 */
public class TrackInfo
{
	public String title;
	public String artist;
	public String album;
	public String genre;
}
