/*
 * Holds one static value shared by the whole process; each later startDownload overwrites it.
 */
package com.belrebex.framework.downloader;

/**
 * The game's side of the expansion-file downloader: the game id (its licence key) the downloader's
 * answers are checked with. FeralGooglePlayServices.startDownload sets it before each download.
 */
public class GoogleDownloaderService
{
  public static String gameId;
}
