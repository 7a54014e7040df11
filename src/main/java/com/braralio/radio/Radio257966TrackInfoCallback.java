/*
 * Builds the track-info display for one item on Radio257966 once the lookup finishes. It closes
 * dialog 3 and clears the pending request, then copies the item's title and description and any
 * looked-up artist, album and year into the activity's fields before opening dialog 2.
 */
package com.braralio.radio;

final class Radio257966TrackInfoCallback
  implements TrackInfoCallback
{
  final Radio257966 activity;
  final AudioItem item;

  Radio257966TrackInfoCallback(Radio257966 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Empty strings replace missing track info, so the views never receive nulls. All fields are
    // set before showDialog fills the views.
    this.activity.removeDialog(3);
    // Nulling pendingTrack and trackInfoTask drops the activity's references to the finished
    // request.
    this.activity.pendingTrack = null;
    this.activity.trackInfoTask = null;
    this.activity.trackTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.trackArtist = trackInfo.artist;
      this.activity.trackAlbum = trackInfo.album;
      this.activity.trackYear = trackInfo.year;
    }
    else
    {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
    }
    // Shoutcast text is blanked on both paths; nothing here fills it.
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    // Scroll position restarts at the top for each newly shown item.
    this.activity.trackInfoScrollY = 0;
    // Set before dialog 2 is shown.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
