/*
 * Hands one lookup's outcome back to Radio257965. A ShoutcastInfo result goes to showTrackInfo
 * with the item bound at construction, and an error with code -3 or -1 stores its response text in
 * lastInfoHtml.
 */
package com.braralio.radio;

/**
 * Forwards track lookup results to the activity.
 */
final class Radio257965StreamInfoListener implements
    StreamInfoTask.ResultListener
{
    /**
     * The item is fixed at construction, so a result is always shown for the item the lookup began
     * with.
     */
    @Override
    public final void onResult(ShoutcastInfo metadata)
    {
        radio.showTrackInfo(item, metadata);
    }

    final Radio257965 radio;
    final AudioItem item;

    @Override
    public final void onError(
        String response, 
        int errorCode)
    {
        // Only responses with these two error codes are kept as lastInfoHtml. All other errors are
        // ignored.
        if ((errorCode == -3) || (errorCode == -1))
        {
            radio.lastInfoHtml =
                response;
        }
    }

    Radio257965StreamInfoListener(Radio257965 radio, AudioItem item)
    {
        super();
        this.radio = radio;
        this.item = item;
    }
}
