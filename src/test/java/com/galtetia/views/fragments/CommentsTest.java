/*
 * Robolectric tests of comments on an attraction: writing, liking, flagging and replying. The same
 * tests cover the attraction's own like and dislike counters, the top comments screen and the
 * conversation screen. Each test opens the detail through its ActivityController, opens the
 * comments from the options menu and waits for their first page. It then clicks the controls and
 * waits for rows to appear, rebuilding them through the adapter. Every test runs online. The first
 * test goes through the sign-in dialog, and the others set a new active Session first.
 */
package com.galtetia.views.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.galtetia.TestGuide;
import com.galtetia.makeapp.R;
import com.galtetia.store.Preferences;
import com.galtetia.utils.BundleParams;
import com.galtetia.views.fragments.social.CommentConversationActivity;
import com.galtetia.views.fragments.social.CommentReplyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** An attraction's comments (from the detail's options), the top comments and a conversation, against the guide server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest extends TestGuide {

	/**
	 * Attraction id of the sample guide's cathedral.
	 */
	private static final int CATHEDRAL = 1;

	@Before
	public void guide() throws Exception {
		// Preferences is shared with the activities built later, so the guide, the language and
		// online mode are set before the server starts.
		Preferences prefs = Preferences.getInstance(ctx());
		prefs.setIdGuide("old-town");
		prefs.setDefaultLanguage("en");
		prefs.setMediaDownloaded(true);
		prefs.setPreferences(2); // online
		guideServer();
	}

	@Test
	public void writingWithNoAccountShowsTheLoginDialogAndAfterSignInTheCommentIsListed() throws Exception {
		ActivityController<AttractionDetailFragmentActivity> c = openDetail(CATHEDRAL, "Cathedral");
		PullToRefreshSwipeCommentsFragment comments = openComments(c.get());
		// The write_comment menu item must be handled and must bring up the comment box.
		assertTrue(shadowOf(c.get()).clickMenuItem(R.id.write_comment));
		((EditText) c.get().findViewById(R.id.like_comment)).setText("Worth the climb");
		// 235 equals 250 less the 15 characters of "Worth the climb".
		assertEquals("235", ((TextView) c.get().findViewById(R.id.count_comment_text)).getText().toString());
		// With no signed-in account, sending opens the login dialog instead of posting.
		c.get().findViewById(R.id.send_comment_button).performClick();
		final Dialog login = ShadowDialog.getLatestDialog();
		assertTrue(login.isShowing());

		// The login button leads to an app user id being stored in Preferences, and the test waits
		// for it.
		login.findViewById(R.id.login_facebook_dialog_comment).performClick();
		waitFor(() -> Preferences.getInstance(ctx()).getAppUserId() != null);
		c.pause().resume(); // back from the sign-in
		// Once the detail resumes after sign-in, the dialog is no longer showing.
		assertFalse(login.isShowing());
		c.get().findViewById(R.id.send_comment_button).performClick();
		// The second send posts the comment, which then appears as a row of the comments list.
		waitForRow(comments.getpTRlistView(), "Worth the climb");
	}

	@Test
	public void aLikeChangesTheCountAndTheCommentJoinsTheTopComments() throws Exception {
		Session.setActiveSession(new Session(ctx()));
		ActivityController<AttractionDetailFragmentActivity> c = openDetail(CATHEDRAL, "Cathedral");
		PullToRefreshSwipeCommentsFragment comments = openComments(c.get());
		// write returns the comments list once the new row is in it.
		ListView list = write(c.get(), comments, "Best view in town");
		row(list, "Best view in town").findViewById(R.id.like_button_user_comment).performClick();
		// the vote goes out on an AsyncTask (queued behind the image loads): pull only once it is answered
		waitFor(() -> ctx().getString(R.string.send_vote).equals(ShadowToast.getTextOfLatestToast()));
		((com.markupartist.android.widget.PullToRefreshListView) list).onRefresh();
		// After the pull, the row's like count reads 1.
		waitFor(likes(list, "Best view in town", "1"));

		// The top comments screen must list the liked comment with the same count and the
		// attraction's name.
		SlidingMenuFragmentActivity menu = openMenuItem("top_comments");
		ListView top = (ListView) menu.findViewById(R.id.like_list);
		waitFor(likes(top, "Best view in town", "1"));
		assertEquals("Cathedral", ((TextView) row(top, "Best view in town").findViewById(R.id.item_name)).getText().toString());
	}

	@Test
	public void aCommentWrittenAfterAnEmptyPullIsListed() throws Exception {
		Session.setActiveSession(new Session(ctx()));
		ActivityController<AttractionDetailFragmentActivity> c = openDetail(2, "Old Bridge");
		PullToRefreshSwipeCommentsFragment comments = openComments(c.get());
		// Clears earlier toasts, so the wait below sees only the one that the empty pull raises.
		ShadowToast.reset();
		comments.getpTRlistView().onRefresh();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null); // no comments yet
		// A comment written after that empty answer must still be listed; write waits for its row.
		write(c.get(), comments, "Best at sunset");
	}

	@Test
	public void afterTheTopCommentIsFlaggedANewCommentIsListedFirst() throws Exception {
		Session.setActiveSession(new Session(ctx()));
		ActivityController<AttractionDetailFragmentActivity> c = openDetail(2, "Old Bridge");
		PullToRefreshSwipeCommentsFragment comments = openComments(c.get());
		// The comment is liked and the list pulled again, the same steps as in the like test.
		ListView list = write(c.get(), comments, "Slippery stones");
		row(list, "Slippery stones").findViewById(R.id.like_button_user_comment).performClick();
		waitFor(() -> ctx().getString(R.string.send_vote).equals(ShadowToast.getTextOfLatestToast()));
		((com.markupartist.android.widget.PullToRefreshListView) list).onRefresh();
		waitFor(() -> texts(adapter(list), list, R.id.user_text_comment).size() == 2); // as the top comment too
		// Flagging asks for confirmation. Once it is confirmed, the list drops from two comment
		// rows to one.
		row(list, "Slippery stones").findViewById(R.id.flag_button_user_comment).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> texts(adapter(list), list, R.id.user_text_comment).size() == 1);
		write(c.get(), comments, "Mind the steps");
		// The new comment must be listed first.
		assertEquals("Mind the steps", texts(adapter(list), list, R.id.user_text_comment).get(0));
	}

	@Test
	public void pressingLikeAgainTakesTheLikeBack() throws Exception {
		Session.setActiveSession(new Session(ctx()));
		ActivityController<AttractionDetailFragmentActivity> c = openDetail(CATHEDRAL, "Cathedral");
		ListView list = write(c.get(), openComments(c.get()), "Nice cloister");
		ImageButton like = (ImageButton) row(list, "Nice cloister").findViewById(R.id.like_button_user_comment);
		// Two presses of the same button. The first must switch to the rating_good drawable and
		// the second back to like_button, each after its vote toast.
		for (int press : new int[] { R.drawable.rating_good, R.drawable.like_button }) {
			// Reset, so that each wait sees the toast of its own press.
			ShadowToast.reset();
			like.performClick();
			waitFor(() -> ctx().getString(R.string.send_vote).equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(press, shadowOf(like.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void theAttractionsLikeAfterADislikeCountsAsALike() throws Exception {
		Session.setActiveSession(new Session(ctx()));
		ActivityController<AttractionDetailFragmentActivity> c = openDetail(CATHEDRAL, "Cathedral");
		openComments(c.get());
		// The attraction's like and dislike counters on the detail screen.
		TextView likes = (TextView) c.get().findViewById(R.id.likes_attraction);
		TextView dislikes = (TextView) c.get().findViewById(R.id.dislikes_attractions);
		// Waits until the likes counter shows a number rather than a text still being fetched.
		waitFor(() -> count(likes) >= 0);
		// The starting count. For example, from 3 a like makes 4, a dislike brings it back to 3
		// with at least one dislike, and a second like makes 4 again.
		int before = count(likes);
		c.get().findViewById(R.id.image_button_like).performClick();
		waitFor(() -> count(likes) == before + 1);
		c.get().findViewById(R.id.image_button_dislike).performClick();
		waitFor(() -> count(likes) == before && count(dislikes) >= 1);
		c.get().findViewById(R.id.image_button_like).performClick();
		waitFor(() -> count(likes) == before + 1);
	}

	/** The number a vote counter shows, or -1 while it is fetched. */
	private static int count(TextView counter) {
		// Takes the first word of the counter text, so "12 likes" gives 12. Any first word that is
		// not all digits gives -1.
		String n = counter.getText().toString().split(" ")[0];
		return n.matches("[0-9]+") ? Integer.parseInt(n) : -1;
	}

	@Test
	public void aReplyShowsInTheConversation() throws Exception {
		Session.setActiveSession(new Session(ctx()));
		ActivityController<AttractionDetailFragmentActivity> c = openDetail(CATHEDRAL, "Cathedral");
		PullToRefreshSwipeCommentsFragment comments = openComments(c.get());
		ListView list = write(c.get(), comments, "Closed on Mondays?");
		row(list, "Closed on Mondays?").findViewById(R.id.reply_button_user_comment).performClick();
		// The reply button starts the reply activity, which the test then builds from that intent.
		Intent toReply = shadowOf(c.get()).getNextStartedActivity();
		CommentReplyActivity reply = Robolectric.buildActivity(CommentReplyActivity.class, toReply).setup().get();
		EditText box = (EditText) reply.findViewById(R.id.like_comment);
		// The reply box starts with a prefix that the reply screen fills in.
		String prefix = box.getText().toString();
		box.setText(""); // clearing the box keeps the "@author " the reply starts with
		assertEquals(prefix, box.getText().toString());
		box.append("Open every day");
		final String answer = box.getText().toString();
		// The answer is "@" plus the author, then a space, then the typed text.
		assertTrue(answer, answer.startsWith("@") && answer.endsWith(" Open every day"));
		reply.findViewById(R.id.send_comment_button).performClick();
		// The reply screen lists the sent answer in its own like_list.
		waitForRow((ListView) reply.findViewById(R.id.like_list), answer);

		((com.markupartist.android.widget.PullToRefreshListView) list).onRefresh();
		// After a pull, the original comment's row shows the view_conversation control. The list
		// is looked up again on each check.
		waitFor(() -> {
			View r = row((ListView) c.get().findViewById(R.id.like_list), "Closed on Mondays?");
			return r != null && r.findViewById(R.id.view_conversation).getVisibility() == View.VISIBLE;
		});
		row(list, "Closed on Mondays?").findViewById(R.id.view_conversation).performClick();
		// The view_conversation control starts CommentConversationActivity.
		Intent toTalk = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(CommentConversationActivity.class.getName(), toTalk.getComponent().getClassName());
		CommentConversationActivity talk = Robolectric.buildActivity(CommentConversationActivity.class, toTalk).setup().get();
		ListView thread = (ListView) talk.findViewById(R.id.like_list);
		// The conversation lists the answer.
		waitForRow(thread, answer);
		EditText talkBox = (EditText) talk.findViewById(R.id.like_comment);
		// As in the reply screen, clearing the box leaves its prefix.
		String talkPrefix = talkBox.getText().toString();
		talkBox.setText("");
		assertEquals(talkPrefix, talkBox.getText().toString());
		// The conversation holds two comment rows, one of them the answer.
		assertEquals(2, texts(thread.getAdapter(), thread, R.id.user_text_comment).size());
	}

	/** The detail's options menu entry for the comments, once their first page is in. */
	private static PullToRefreshSwipeCommentsFragment openComments(AttractionDetailFragmentActivity a) throws Exception {
		chooseOption(a, BundleParams.ID_COMMENTS);
		// The comments fragment is the one placed in detail_content_frame.
		PullToRefreshSwipeCommentsFragment f = (PullToRefreshSwipeCommentsFragment) a.getSupportFragmentManager().findFragmentById(R.id.detail_content_frame);
		// The first page is in once the progress view is GONE.
		waitFor(() -> f.getView().findViewById(R.id.comments_progress).getVisibility() == View.GONE);
		return f;
	}

	/**
	 * Types the text, sends it and waits for a row with exactly that text in the fragment's
	 * pull-to-refresh list, which it then returns.
	 */
	private static ListView write(AttractionDetailFragmentActivity a, PullToRefreshSwipeCommentsFragment f, String text) throws Exception {
		((EditText) a.findViewById(R.id.like_comment)).setText(text);
		a.findViewById(R.id.send_comment_button).performClick();
		waitForRow(f.getpTRlistView(), text);
		return f.getpTRlistView();
	}

	/**
	 * A condition for waitFor. It is true once the comment's row shows the given like count as its
	 * exact text.
	 */
	private static Callable<Boolean> likes(ListView list, String text, String count) {
		return () -> {
			View r = row(list, text);
			return r != null && count.equals(((TextView) r.findViewById(R.id.likes_user_comment)).getText().toString());
		};
	}

	/** A row the app's adapter makes for the comment with that text, or null. */
	private static View row(ListView list, String text) {
		// Builds each row anew, with no convertView, so the texts follow the adapter's current
		// data, not the rows already laid out.
		ListAdapter adapter = adapter(list);
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View r = adapter.getView(i, null, list);
			if (text.equals(((TextView) r.findViewById(R.id.user_text_comment)).getText().toString())) return r;
		}
		return null;
	}

	/**
	 * Waits until row finds a comment whose text equals the given one.
	 */
	private static void waitForRow(ListView list, String text) throws Exception {
		waitFor(() -> row(list, text) != null);
	}
}
