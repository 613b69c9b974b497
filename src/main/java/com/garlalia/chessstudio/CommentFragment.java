/*
 * Displays, edits and deletes the comment attached to either a Line or a ChessMove, both read from
 * serializable arguments in onCreate. The edit and delete buttons act on line when it is set and
 * on move otherwise. After a change they call the host's refreshBoard, so the host must be a
 * ChessActivity as well as a FragmentInteractionListener. Every text update goes through
 * setCommentText, which posts to the TextView and does nothing until onCreateView has created it.
 */
package com.garlalia.chessstudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlalia.chessstudio.board.ChessMove;
import com.garlalia.chessstudio.board.Line;
import com.garlalia.common.FragmentInteractionListener;

public class CommentFragment extends Fragment {
	private FragmentInteractionListener callbacks = null;

	/**
	 * Either object can come from the arguments; each is replaced by the matching showComment
	 * overload.
	 */
	private Line line = null;
	private ChessMove move = null;
	/**
	 * Kept from onAttach and cast to Activity or ChessActivity inside the click handlers.
	 */
	private Context hostContext = null;
	TextView commentText = null;
	ImageView deleteButton = null;
	ImageView editButton = null;
	ImageView cancelButton = null;
	View rootView = null;
	Dialog editDialog = null;

	public CommentFragment() {
		super();
	}

	public static CommentFragment newInstance(Line theline, ChessMove themove) {
		CommentFragment myFrag = new CommentFragment();
		Bundle args = new Bundle();
		args.putSerializable("line", theline);
		args.putSerializable("move", themove);
		myFrag.setArguments(args);
		return myFrag;
	}

	/**
	 * Replaces only move; a previously set line stays, and the edit and delete buttons still write
	 * to that line.
	 */
	public void showComment(ChessMove themove) {
		this.move = themove;
		setCommentText(move.getComment());
	}

	public void showComment(Line theline) {
		line = theline;
		setCommentText(line.getComment());
	}

	/**
	 * Posting through the view's queue lets callers on any thread update the text. The final
	 * parameter is captured for the Runnable.
	 */
	public void setCommentText(final String text) {
		if (commentText != null) {
			commentText.post(new Runnable() {
				@Override
				public void run() {
					commentText.setText(text);
				}
			});
		}
	}

	/**
	 * Both onAttach overloads store the host and check its interface, so the check happens
	 * whichever one the platform calls.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		hostContext = activity;
		if (activity instanceof FragmentInteractionListener) {
			callbacks = (FragmentInteractionListener) activity;
		} else {
			throw new RuntimeException(activity.toString() + " must implement OnFragmentInteractionListener");
		}

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		hostContext = context;
		if (context instanceof FragmentInteractionListener) {
			callbacks = (FragmentInteractionListener) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are absent when the public constructor is used directly; line and move then
		// stay null until showComment is called.
		if (getArguments() != null) {
			line = (Line) getArguments().getSerializable("line");
			move = (ChessMove) getArguments().getSerializable("move");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_comment, container, false);

		commentText = (TextView) rootView.findViewById(R.id.line);
		// Lets a long comment scroll inside the fixed-size text view.
		commentText.setMovementMethod(new ScrollingMovementMethod());

		deleteButton = (ImageView) rootView.findViewById(R.id.delete);
		editButton = (ImageView) rootView.findViewById(R.id.comment);
		cancelButton = (ImageView) rootView.findViewById(R.id.cancel_comment);

		// Cancel removes the fragment and leaves the comment unchanged.
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity) hostContext).getFragmentManager().beginTransaction().remove(CommentFragment.this).commit();
			}
		});
		// Delete clears the comment to "" on line if set, otherwise on move, redraws the board,
		// then removes this fragment.
		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (line != null) {
					line.setComment("");
				} else {
					move.setComment("");
				}
				((ChessActivity) hostContext).refreshBoard();
				CommentFragment.this.getActivity().getFragmentManager().beginTransaction()
						.remove(CommentFragment.this).commit();
			}
		});
		// Opens an edit dialog pre-filled with the currently displayed text, not with the model's
		// comment.
		editButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(hostContext);
				// Get the layout inflater
				LayoutInflater inflater = CommentFragment.this.getActivity().getLayoutInflater();
				// Inflate and set the layout for the dialog
				// Pass null as the parent view because its going in the dialog layout
				View view = inflater.inflate(R.layout.comment_dialog, null);
				final EditText editText = (EditText) view.findViewById(R.id.comment);
				editText.setText(commentText.getText());

				builder.setView(view).setTitle("Edit Comment").setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							// Saves the edited text to line or move, refreshes the board, then
							// updates this view so it matches the saved value.
							public void onClick(DialogInterface dialog, int id) {
								if (line != null) {
									line.setComment(editText.getText().toString());
								} else {
									move.setComment(editText.getText().toString());
								}
								((ChessActivity) hostContext).refreshBoard();
								CommentFragment.this.setCommentText(editText.getText().toString());
								dialog.dismiss();
							}
						}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// User cancelled the dialog
								dialog.dismiss();
							}
						});
				editDialog = builder.create();
				editDialog.show();

				// Applied after show: back presses and outside taps no longer close the dialog, so
				// only the two buttons can dismiss it.
				editDialog.setCancelable(false);

			}
		});

		// The initial display prefers the move's comment and falls back to the line's. If both are
		// null, the text view keeps its layout text.
		if (move != null) {
			showComment(move);
		} else if (line != null) {
			showComment(line);
		}
		return rootView;
	}

	/**
	 * Only callbacks is cleared; hostContext keeps the old host reference.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		callbacks = null;
	}

}
