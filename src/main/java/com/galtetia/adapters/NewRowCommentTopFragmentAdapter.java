package com.galtetia.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galtetia.adapters.efficientloader.ExternalBitmapWorkerTask;
import com.galtetia.makeapp.R;
import com.galtetia.memory.MemoryCache;
import com.galtetia.model.RowCommentTopItem;
import com.galtetia.model.RowCommentTopList;
import com.galtetia.store.Preferences;
import com.galtetia.utils.Utils;
import com.galtetia.views.fragments.PullToRefreshCommentsTopFragment;
import com.galtetia.webservices.WSHttp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adaptador para crear una fila de comentario.
 * 
 */
public class NewRowCommentTopFragmentAdapter extends BaseAdapter {

	// ----------------------------------------------------------------------
	// MIEMBROS
	// ----------------------------------------------------------------------

	private LayoutInflater mInflater;

	private PullToRefreshCommentsTopFragment cfm;

	private FragmentActivity context;

	private RowCommentTopList list;

	private ViewGroup container;

	// ----------------------------------------------------------------------
	// CONSTANTES
	// ----------------------------------------------------------------------

	private final int STATE_OK = 0;
	private final int STATE_FAILED = 1;
	private final int STATE_NOT_LOGGED = 2;

	// ----------------------------------------------------------------------
	// CONSTRUCTORES
	// ----------------------------------------------------------------------

	/**
	 * Constructor.
	 * 
	 * @param cfm
	 *            fragment que contiene la lista de comentarios
	 * @param cntext
	 *            actividad en la que se crea el adapter
	 * @param commentlist
	 *            lista de comentarios a mostrar
	 */
	public NewRowCommentTopFragmentAdapter(
			PullToRefreshCommentsTopFragment cfm, FragmentActivity cntext,
			RowCommentTopList commentlist) {

		this.cfm = cfm;
		this.context = cntext;
		mInflater = LayoutInflater.from(context);
		container = null;
		list = commentlist;

	}

	// ----------------------------------------------------------------------
	// METODOS OVERRIDEN
	// ----------------------------------------------------------------------

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Obtengo el contenedor del adapter
		if (container == null) {
			// The first parent seen is kept so cleanAdapter can unbind the whole list later.
			container = parent;
		}

		// Posicion del item
		ViewHolder holder;

		/*
		 * ConvertView es el objeto que se va a inflar con la vista para cada
		 * item de la lista.
		 */
		if (convertView == null) {
			// Inflo la vista de cada item de la lista.
			convertView = mInflater.inflate(R.layout.new_row_comments_top, null);

			// Instancio un objeto holder que almacena en atributos cada
			// elemento del item de la lista
			holder = new ViewHolder();

			// Enlazo cada atributo con cada composición del item de la lista.
			holder.text1CommentRow = (TextView) convertView
					.findViewById(R.id.user_comment);

			holder.text2CommentRow = (TextView) convertView
					.findViewById(R.id.user_text_comment);

			holder.timeCommentRow = (TextView) convertView
					.findViewById(R.id.time_comment);

			holder.likesCommentRow = (TextView) convertView
					.findViewById(R.id.likes_user_comment);

			holder.dislikesCommentRow = (TextView) convertView
					.findViewById(R.id.dislikes_user_comment);

			holder.optionsCommentsRow = (ImageView) convertView
					.findViewById(R.id.more_info_user_comment_options_button);

			holder.likeThisComment = (ImageButton) convertView
					.findViewById(R.id.like_button_user_comment);

			holder.dislikeThisComment = (ImageButton) convertView
					.findViewById(R.id.dislike_button_user_comment);

			holder.flagThisComment = (ImageButton) convertView
					.findViewById(R.id.flag_button_user_comment);

			holder.containerOptionsCommentRow = (LinearLayout) convertView
					.findViewById(R.id.more_info_user_comment_options_layout);

			holder.iconUserCommentsRow = (ImageView) convertView
					.findViewById(R.id.user_icon);
			
			holder.itemName = (TextView) convertView
					.findViewById(R.id.item_name);

			// Guardo el contenedor con los atributos mapeados al recurso view
			convertView.setTag(holder);

		} else {
			/*
			 * Si la convertView ya está instanciada, recupero el atributo holder
			 * que contiene los mapeos de los atributos a la vista.
			 */
			holder = (ViewHolder) convertView.getTag();
		}
		// Libero cada elemento de memoria.
		freeTextMemory(holder.text1CommentRow);
		// Rows are recycled, so old texts are cleared first. A null item then shows an empty row
		// rather than a previous comment.
		freeTextMemory(holder.text2CommentRow);
		freeTextMemory(holder.timeCommentRow);
		freeTextMemory(holder.likesCommentRow);
		freeTextMemory(holder.dislikesCommentRow);
		freeTextMemory(holder.itemName);

		// Reset to the default icon before the asynchronous load, so a recycled row does not show
		// the previous user's picture while loading.
		holder.iconUserCommentsRow.setImageResource(R.drawable.usericon);

		// Obtengo cada elemento del recurso del item.
		final RowCommentTopItem item = list.getRowCommentItemAt(position);

		// Listeners and options visibility are set again on every bind. A recycled row then acts
		// on its current item and starts with the options panel hidden.
		if (item != null) {
			// Seteo los valores de texto en pantalla.
			holder.text1CommentRow.setText(item.getItem());
			holder.text2CommentRow.setText(item.getDescripcion());
			holder.timeCommentRow.setText(item.getTime());
			holder.likesCommentRow.setText(String.valueOf(item.getLike()));
			holder.dislikesCommentRow
					.setText(String.valueOf(item.getDislike()));
			holder.itemName.setText(String.valueOf(item.getName()));

			// Obtengo el layout con botones para votar y reportar comentario
			// inapropiado.
			final LinearLayout container = holder.containerOptionsCommentRow;
			// Pongo visibilidad ocultar.
			container.setVisibility(View.GONE);
			// Seteo el boton para mostrar el layout
			holder.optionsCommentsRow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (container != null) {
						// isShown is also false when an ancestor is hidden, in which case the
						// panel fades in.
						if (container.isShown()) {
							runFadeOutAnimationOn(context, container);

						} else {
							runFadeInAnimationOn(context, container);
						}
					}

				}
			});

			// Final copies so the click handlers can pass all three buttons to the task and to the
			// flag dialog.
			final ImageButton currentFlag = holder.flagThisComment;
			final ImageButton currentLike = holder.likeThisComment;
			final ImageButton currentDislike = holder.dislikeThisComment;

			refreshDialogIcon(currentLike, currentDislike, currentFlag,
					item.getUserVote(), item.getUserFlagged());

			holder.likeThisComment.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (v instanceof ImageButton) {
						// The vote is worked out from the item's stored vote at tap time. The flag
						// argument is the string "null", not a null reference, so the task's null
						// check still lets it through.
						new UserCommentActionTask(currentFlag,
								(ImageButton) v, currentDislike,
								sendCorrectVote(item.getUserVote(), "1"),
								"null", position).execute(item.getId());
					}
				}
			});

			holder.dislikeThisComment.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (v instanceof ImageButton) {
						new UserCommentActionTask(currentFlag, currentLike,
								(ImageButton) v,
								sendCorrectVote(item.getUserVote(), "-1"),
								"null", position).execute(item.getId());
					}
				}
			});

			holder.flagThisComment.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (v instanceof ImageButton) {

						// Flagging goes through a confirmation dialog instead of starting the task
						// directly.
						alertFlagComment(item.getId(), (ImageButton) v,
								currentLike, currentDislike, position);
					}
				}
			});

			// Obtengo el icono dentro del manager.
			ExternalBitmapWorkerTask.loadUserIcon(context,
					holder.iconUserCommentsRow, item.getIcon(),MemoryCache.getInstance(context).getMemoryCache());
		}

		return convertView;

	}
	
	

	/**
	 * Verifica si el nuevo voto a enviar (actual), es igual al viejo (voto), 
	 * para simular una "deselección" del voto.
	 * @param voto
	 * @param actual
	 * @return el nuevo voto a enviar.
	 */
	private String sendCorrectVote(String voto, String actual) {

		// Tapping the button that matches the stored vote sends "0", so the vote is withdrawn;
		// otherwise the tapped value is sent. Example: with stored "1", a like tap sends "0" and a
		// dislike tap sends "-1". A null stored vote sends the tapped value unchanged. The
		// comparison ignores case.
		String result = actual;

		if (voto != null) {
			if (actual != null) {
				if (voto.equalsIgnoreCase(actual)) {
					result = "0";
				}
			}
		}

		return result;
	}


	@Override
	public int getCount() {

		// Returns 0 after cleanAdapter has dropped the list.
		return list != null ? list.getCount() : 0;

	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the comment; callers must read comments from the list.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	
	



	// ----------------------------------------------------------------------
	// METODOS PUBLICOS
	// ----------------------------------------------------------------------

	/**
	 * Libera las referencias del adaptador cada vez que se destruye el activity
	 */
	public void cleanAdapter() {

		/*
		 * Cada vez que se destruye la activity donde se crea el adaptador, se
		 * liberan las vistas y la lista de comentarios
		 */

		cfm = null;
		context = null;

		// Must run before container is cleared, since it works on the stored parent.
		unbindDrawables(container);
		container = null;

		if (list != null) {
			list.cleanRowCommentList();
			list = null;
		}

	}

	// ----------------------------------------------------------------------
	// METODOS PRIVADOS
	// ----------------------------------------------------------------------

	/**
	 * Libera la memoria referenciada por el layout.
	 */
	private void unbindDrawables(View view) {

		if (view != null) {

			// Dropping the callback stops the background drawable from keeping its view
			// referenced.
			if (view.getBackground() != null) {
				view.getBackground().setCallback(null);
			}

			if (view instanceof ViewGroup) {

				// Depth first: children are released before removeAllViewsInLayout detaches them
				// without a layout pass.
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					unbindDrawables(((ViewGroup) view).getChildAt(i));
				}

				((ViewGroup) view).removeAllViewsInLayout();
			}
		}

	}

	/**
	 * Libera la memoria referenciada por el TextView.
	 * 
	 * @param text
	 */
	private void freeTextMemory(TextView text) {
		if (text != null) {
			text.setText(null);
		}
	}

	/**
	 * Efecto de Fade Out
	 * 
	 * @param ctx
	 *            context a la actividad.
	 * @param target
	 *            layout objetivo a aplicar la animacion.
	 */
	private void runFadeOutAnimationOn(Context ctx, final View target) {
		Animation animation = AnimationUtils.loadAnimation(ctx,
				android.R.anim.fade_out);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Fading out alone leaves the view taking up space; GONE at the end collapses it.
				target.setVisibility(View.GONE);
			}
		});

		target.startAnimation(animation);
	}

	/**
	 * Efecto de Fade In
	 * 
	 * @param ctx
	 *            context a la actividad.
	 * @param target
	 *            layout objetivo a aplicar la animacion.
	 */
	private void runFadeInAnimationOn(Context ctx, final View target) {

		Animation animation = AnimationUtils.loadAnimation(ctx,
				android.R.anim.fade_in);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// Made visible at start so the fade can be seen; a GONE view shows no animation.
				target.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}
		});

		target.startAnimation(animation);
	}

	
	/**
	 * Icons change only while the adapter still holds its activity, so a reply arriving after
	 * cleanAdapter changes nothing. The flag icon is always reset to its plain drawable.
	 */
	private void refreshDialogIcon(ImageButton like, ImageButton dislike,
			ImageButton flag, String userVote, boolean flagValue) {

		if (context != null) {
			if (flag != null) {
				flag.setImageResource(R.drawable.flag_button);
			}

			if (like != null) {
				like.setImageResource(R.drawable.like_button);
			}
			if (dislike != null) {
				dislike.setImageResource(R.drawable.dislike_button);
			}

			if (userVote != null) {
				// "1" highlights like and resets dislike; "-1" does the reverse. Both start from
				// their plain drawables, so any other vote leaves neither highlighted.
				if (userVote.equalsIgnoreCase("1")) {
					if (like != null) {
						like.setImageResource(R.drawable.rating_good);
						if (dislike != null) {
							dislike.setImageResource(R.drawable.dislike_button);
						}
					}

				} else if (userVote.equalsIgnoreCase("-1")) {
					if (dislike != null) {
						dislike.setImageResource(R.drawable.rating_bad);
						if (like != null) {
							like.setImageResource(R.drawable.like_button);
						}
					}

				}
			}

			
		}

	}

	/**
	 * Obtiene la respuesta del envio de votos.
	 * 
	 * @param resp
	 *            , repsuesta de WSHTTP
	 */
	private int getSendUserLikeResponse(String resp, final ImageButton flag,
			final ImageButton like, final ImageButton dislike, final int position) {

		int result = STATE_FAILED;

		try {
			try {

				final JSONObject firstResp = new JSONObject(resp);

				if (cfm != null) {
					final String currentUserVoteValue = cfm
							.getUserVote(firstResp);

					// This method is reached from doInBackground, so the icon update must be
					// handed to the UI thread. firstResp is final so the Runnable can read the
					// flag from it.
					context.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							refreshDialogIcon(like, dislike, flag,
									currentUserVoteValue, getUserFlag(firstResp));
							// The next tap works out its vote from the one the server now holds.
							RowCommentTopItem voted = list.getRowCommentItemAt(position);
							if (voted != null) voted.setUserVote(currentUserVoteValue);
						}
					});

				}

				// Reported as success even when cfm is null and no icons are refreshed. Only a
				// parse failure leaves STATE_FAILED.
				result = STATE_OK;

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			// Catches anything else thrown while parsing or reading the vote, so the task always
			// gets a state back.
			e.printStackTrace();
		}

		return result;
	}
	

	/**
	 * Manda el voto de un comentario, o una denuncia.
	 * 
	 * @param flag
	 *            boton de denuncia.
	 * @param like
	 *            boton de voto positivo.
	 * @param dislike
	 *            boton de voto negativo.
	 * @param idComment
	 *            identificador del comentario a votar
	 * @param vote
	 *            valor del voto del comentario.
	 * @param flagValue
	 *            valor si es reportado como inapropiado o no.
	 * @return estado del envio.
	 */
	private int postVoteOrFlagUserComment(final ImageButton flag,
			final ImageButton like, final ImageButton dislike,
			String idComment, String vote, String flagValue, int position) {

		int result = STATE_FAILED;

		try {

			if (idComment != null) {
				final PullToRefreshCommentsTopFragment fragment = cfm;
				final FragmentActivity activity = context;
				if (fragment != null && activity != null) {

					// The user counts as logged in with an access token, or with both the Twitter
					// token and its secret. A Twitter token without its secret is not enough. All
					// three values are passed on as they are, null or not.
					if (fragment.getAccessToken() == null) {
						if ((fragment.getAccessTokenTwitter() == null)
								|| (fragment.getAccessTokenTwitterSecret() == null)) {
							return STATE_NOT_LOGGED;
						}
					}

					String formatComment = Utils.createJSONUserComment(
							activity, fragment.getAccessToken(),
							fragment.getAccessTokenTwitter(),
							fragment.getAccessTokenTwitterSecret(), idComment, vote,
							flagValue, Preferences.getInstance(activity)
									.getShareFacebookMessage(),Preferences.getInstance(activity)
									.getShareTwitterMessage());

					JSONObject jsonObject = new JSONObject(formatComment);

					// Envia el JSONObject con el comentario
					String resp = WSHttp.sendUserCommentVote(jsonObject
							.toString());

					// A null id or a cleared cfm skips the request and leaves STATE_FAILED.
					// Network, encoding and JSON errors likewise end as STATE_FAILED.
					result = getSendUserLikeResponse(resp, flag, like, dislike, position);

				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Alert dialog para confirmar el reporte del comentario.
	 * 
	 * @param currentIDComment
	 *            identificador del comentario actual
	 */
	public void alertFlagComment(final String currentIDComment,
			final ImageButton flag, final ImageButton like,
			final ImageButton dislike, final int position) {

		final String flagOk = "true";
		final String sendVote = "null";

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		// Not cancelable, so back does not dismiss it; only the yes or no button closes it.
		builder.setMessage(R.string.flag_comment_message_confirmation)
				.setCancelable(false)
				.setTitle(R.string.flag_comment_dialog_title)
				.setIcon(R.drawable.flag_button)
				.setPositiveButton(R.string.si,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Sends flag "true" with vote "null", so the task reports a flag
								// rather than a vote.
								new UserCommentActionTask(flag, like, dislike,
										sendVote, flagOk, position).execute(currentIDComment);
							}
						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		AlertDialog alert = builder.create();
		alert.show();

	}

	private boolean getUserFlag(JSONObject obj) {

		boolean result = false;

		try {
			// A missing or JSON null "flag" counts as not flagged. A non-boolean value is logged
			// and also gives false.
			if (obj.isNull("flag") == false) {
				result = obj.getBoolean("flag");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;

	}

	// ----------------------------------------------------------------------
	// CLASE INTERNA (HOLDER VISTA)
	// ----------------------------------------------------------------------

	/**
	 * Clase external para guardar la vista de cada fila de comentario. Mantiene
	 * referenciados cada uno de los atributos.
	 * 
	 */
	private static class ViewHolder {

		TextView text1CommentRow;

		TextView text2CommentRow;

		TextView timeCommentRow;

		TextView likesCommentRow;

		TextView dislikesCommentRow;
		
		TextView itemName;

		ImageView optionsCommentsRow;

		ImageView iconUserCommentsRow;

		LinearLayout containerOptionsCommentRow;

		ImageButton likeThisComment;

		ImageButton dislikeThisComment;

		ImageButton flagThisComment;

	}

	/**
	 * Tarea asincrornica para manejar el voto de comentarios.
	 * 
	 */
	private class UserCommentActionTask extends
			AsyncTask<String, Void, Integer> {

		/**
		 * These are the row buttons current at tap time; they are refreshed from the server reply.
		 */
		private ImageButton currentFlagButton;
		private ImageButton currentLikeButton;
		private ImageButton currentDislikeButton;

		private String vote;
		private String flag;
		private int rowPosition;

		/**
		 * Constructor.
		 * 
		 * @param flagButton
		 *            boton de denuncia.
		 * @param likeButton
		 *            boton de voto positivo.
		 * @param dislikeButton
		 *            boton de voto negativo.
		 * @param vote
		 *            valor del voto a enviar.
		 * @param flag
		 *            valor de la denuncia a enviar.
		 * @param position
		 *            fila del comentario.
		 */
		public UserCommentActionTask(ImageButton flagButton,
				ImageButton likeButton, ImageButton dislikeButton,
				String vote, String flag, int position) {

			currentFlagButton = flagButton;
			currentLikeButton = likeButton;
			currentDislikeButton = dislikeButton;

			this.vote = vote;
			this.flag = flag;
			this.rowPosition = position;

		}

		@Override
		protected void onPreExecute() {
			// Seteo el progreso
			if (cfm != null) {
				cfm.setProgressBarVisible();
			}

		}

		/**
		 * Runs off the UI thread and performs the network call. That is why the icon refresh
		 * reached from here is posted back with runOnUiThread.
		 */
		@Override
		protected Integer doInBackground(String... params) {

			// Obtengo el identificador del comentario actual
			String currentComment = params[0];
			// Variable de retorno.
			Integer result = 1;

			if (currentComment != null) {
				// Only a Java null is rejected here. Callers pass the string "null" for the field
				// they do not send, so every tap from this adapter passes. Every early exit
				// returns 1, which onPostExecute treats as STATE_FAILED.
				if ((vote != null) || (flag != null)) {
					if (currentFlagButton != null) {
						if (currentLikeButton != null) {
							if (currentDislikeButton != null) {

								/*
								 * Envia el voto o mando a comentario
								 * inadecuado.
								 */
								result = postVoteOrFlagUserComment(
										currentFlagButton, currentLikeButton,
										currentDislikeButton, currentComment,
										vote, flag, rowPosition);
							} else {
								result = 1;
							}
						} else {
							result = 1;
						}
					} else {
						result = 1;
					}

				} else {
					result = 1;
				}
			} else {
				result = 1;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Verifica si no esta loggeado el usuario.
			if (result == STATE_NOT_LOGGED) {
				if (cfm != null) {
					cfm.showLoginDialog();
				}
			} else if (result == STATE_FAILED) {
				if (context != null) {
					Toast.makeText(context, R.string.comment_error,
							Toast.LENGTH_LONG).show();
				}
			} else if (result == STATE_OK && context != null) {

				// A flag of "true" selects the flag toast. Votes carry "null" and get the vote
				// toast.
				if ((flag != null) && (flag.equals("true"))) {
					Toast.makeText(context, R.string.send_flag,
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(context, R.string.send_vote,
							Toast.LENGTH_LONG).show();
				}
			}
			// The progress bar shown in onPreExecute is hidden for every outcome.
			if (cfm != null) {
				cfm.setProgressBarGone();
			}
			// Limpio las variables.
			clean();
		}

		@Override
		protected void onCancelled() {
			// Limpio las variables.
			clean();
		}

		/**
		 * Limpia las variables.
		 */
		private void clean() {
			// Drops the button references once the task ends or is cancelled, so a finished task
			// does not keep the row views.
			currentFlagButton = null;
			currentLikeButton = null;
			currentDislikeButton = null;
		}
	}
	
}
