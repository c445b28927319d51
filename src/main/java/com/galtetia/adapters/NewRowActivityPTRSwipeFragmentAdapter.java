package com.galtetia.adapters;

import android.support.v4.app.FragmentActivity;

import com.galtetia.model.RowCommentList;
import com.galtetia.views.fragments.social.ProfileActivityFragment;

/**
 * Binds the rows of a user's activity list (the comments the profile wrote): the same row as the
 * mentions list, so it is the mentions adapter. Row taps are handled by ProfileActivityFragment.
 */
public class NewRowActivityPTRSwipeFragmentAdapter extends NewRowMentionsPTRSwipeFragmentAdapter {

    public NewRowActivityPTRSwipeFragmentAdapter(ProfileActivityFragment cfm, FragmentActivity cntext,
                                                 RowCommentList commentlist, int idProfile) {
        super(null, cntext, commentlist);
    }
}
