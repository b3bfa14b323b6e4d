package com.syrevan.epub.example;

import android.app.Activity;
import android.os.Bundle;

import com.syrevan.epub.PageInformation;
import com.syrevan.epub.PageMovedListener;
import com.syrevan.epub.ReflowableView;
import com.syrevan.epub.SkyBookView;
import com.syrevan.epub.SkyProvider;

import java.io.File;

/**
 * The library's example: an activity that shows the book named by the intent's "book" extra (the
 * path of an .epub file) in a ReflowableView, or in a SkyBookView when "fixed" is true, and prints
 * what the page-moved listener reports.
 */
public class ReaderActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing "book" extra gives a null path, and new File(null) throws NullPointerException
		// before any view is built.
		File book = new File(getIntent().getStringExtra("book"));
		// Both kinds of view get this same listener, which only prints what it is told.
		PageMovedListener listener = new PageMovedListener() {
			public void onPageMoved(PageInformation page) {
				System.out.println("page moved: chapter " + page.chapterIndex + " of " + page.numberOfChaptersInBook
						+ " \"" + page.chapterTitle + "\", page " + page.pageIndex + " of " + page.numberOfPagesInChapter);
			}

			public void onChapterLoaded(int chapterIndex) {
				System.out.println("chapter loaded: " + chapterIndex);
			}

			public void onFailedToMove(boolean flag) {
				System.out.println("failed to move: " + flag);
			}
		};
		// A missing "fixed" extra counts as false and opens the reflowable view.
		if (getIntent().getBooleanExtra("fixed", false)) {
			SkyBookView view = new SkyBookView(this);
			view.setBookPath(book.getPath());
			view.setContentProvider(new SkyProvider());
			view.setPageMovedListener(listener);
			setContentView(view);
		} else {
			ReflowableView view = new ReflowableView(this);
			// This view takes the folder and the file name separately, while the fixed-layout view
			// takes the whole path.
			view.baseDirectory = book.getParent();
			view.bookName = book.getName();
			view.setContentProvider(new SkyProvider());
			view.setPageMovedListener(listener);
			setContentView(view);
		}
	}
}
