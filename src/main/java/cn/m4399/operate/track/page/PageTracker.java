/*
 * Holds the current tracked page. enter replaces it, and leave clears it only while the same page
 * is still current, so a late leave of an older page doesn't erase a newer one. current is null
 * when no page is open.
 */
package cn.m4399.operate.track.page;

/**
 * Knows which of the library's tracked pages is open: a page is open from enter to leave.
 */
public class PageTracker {
    public enum Page {
        FV
    }

    private Page current;

    public void enter(Page page) {
        current = page;
    }

    public void leave(Page page) {
        if (current == page) {
            current = null;
        }
    }

    public Page current() {
        return current;
    }
}
