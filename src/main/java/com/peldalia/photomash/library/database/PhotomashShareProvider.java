package com.peldalia.photomash.library.database;

/**
 * The share provider registered in the manifest at <package>.provider.shareprovider.
 */
public class PhotomashShareProvider extends ShareProvider
{
}
