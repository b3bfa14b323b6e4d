/*
 * Keeps page bitmaps tagged with page indexes in a Vector and looks them up by page. It recycles
 * the bitmaps either all at once or outside a window around a page. Each entry is removed from the
 * list as its bitmap is recycled, so lookups see only live bitmaps.
 */
package com.syrevan.epub;

import java.util.Iterator;
import java.util.Vector;

class BitmapCache {
    Vector bitmaps = new Vector();

    /**
     * Each bitmap is recycled before its entry is dropped, so its pixel memory is released at once
     * instead of waiting for garbage collection.
     */
    public void clear() {
        Iterator it = this.bitmaps.iterator();
        while (it.hasNext()) {
            BitmapIndexed entry = (BitmapIndexed) it.next();
            entry.bitmap.recycle();
            entry.bitmap = null;
            it.remove();
        }
        this.bitmaps.clear();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Runs clear() when the cache is collected, recycling anything it still holds.
        clear();
    }

    // Recycles every cached bitmap whose page lies outside [page - range, page + range].
    public void recycleOutside(int page, int range) {
        // Example: page 10 with range 2 keeps pages 8 to 12 and recycles the rest; entries already
        // tagged -1000 or already recycled are skipped.
        int minPage = page - range;
        int maxPage = page + range;
        Iterator it = this.bitmaps.iterator();
        while (it.hasNext()) {
            BitmapIndexed entry = (BitmapIndexed) it.next();
            if (entry.pageIndex != -1000 && !entry.bitmap.isRecycled() && (entry.pageIndex < minPage || entry.pageIndex > maxPage)) {
                entry.pageIndex = -1000;
                entry.bitmap.recycle();
                entry.bitmap = null;
                it.remove();
            }
        }
    }

    public void add(BitmapIndexed entry) {
        this.bitmaps.add(entry);
    }

    /**
     * Returns the first entry added for that page whose bitmap is not recycled, or null; add()
     * accepts duplicate pages, so the older entry wins.
     */
    public BitmapIndexed get(int page) {
        Iterator it = this.bitmaps.iterator();
        while (it.hasNext()) {
            BitmapIndexed entry = (BitmapIndexed) it.next();
            if (entry.pageIndex == page && !entry.bitmap.isRecycled()) {
                return entry;
            }
        }
        return null;
    }
}
