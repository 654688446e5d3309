/*
 * DownloadsAdapter reports taps through onItemClick, giving the song's index in the whole list.
 */
package app.core.listener;

public interface DownloadItemListener {
    void onStart();

    void onError(int position, Exception e, int total, int progress);

    void onItemClick(int position);
}
