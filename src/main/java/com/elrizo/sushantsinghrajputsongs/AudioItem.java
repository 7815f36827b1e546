/*
 * An immutable value that carries one song from the playlist to the player screen; location is
 * also the key for cache lookups and downloads.
 */
package com.elrizo.sushantsinghrajputsongs;

/**
 * One song of a playlist: where it is fetched from, its title, description and track type.
 */
public class AudioItem
{
	public final String location;
	public final String title;
	public final String description;
	public final String type;

	public AudioItem(String location, String title, String description, String type)
	{
		this.location = location;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
