/*
 * Shows one analysis or variation line at a time from a list, with its description, an "n/total"
 * index and the line text in a font loaded from assets. The forward and back buttons step through
 * the list with clamping, and a long press on them jumps to the last or the first line. Delete
 * removes the current line and removes the fragment once the list is empty. Comment edits the
 * current line's comment, and promote asks the host to append the line. Long-pressing the text
 * starts a drag unless the computer is analysing. The host must be a ChessActivity that implements
 * FragmentInteractionListener, and it refreshes its board when the fragment detaches after a
 * significant deletion.
 */
package com.garlalia.chessstudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlalia.common.FragmentInteractionListener;
import com.garlalia.chessstudio.board.AnalysisVariation;
import com.garlalia.chessstudio.board.Line;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * <p>
 * Activities that contain this fragment must implement the
 * {@link FragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link VariationFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class VariationFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach.
     */
    private FragmentInteractionListener listener;
    private Context context = null;

    /**
     * Becomes true when a deleted line was user-added or is not an AnalysisVariation. It is reset
     * in onAttach, onCreate and onCreateView, and onDetach reads it to decide whether to refresh
     * the board.
     */
    private boolean dirty = false;

    TextView analysisText = null;
    TextView indexText = null;
    TextView lineText = null;

    ImageView deleteButton = null;
    ImageView commentButton = null;
    ImageView cancelCommentButton = null;
    ImageView spareImage = null;
    ImageView backwardButton = null;
    ImageView forwardButton = null;
    ImageView promoteButton = null;

    /**
     * Index into variations. Navigation keeps it between 0 and size-1, and it starts at the last
     * line.
     */
    int currentIndex = 0;

    View rootView = null;

    /**
     * Vibrates for 100 ms, then starts a drag with an empty plain-text clip, no local state and a
     * shadow of lineText.
     */
    private void startLineDrag() {
        Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(100);
        ClipData.Item item = new ClipData.Item("");
        ClipData data = new ClipData("", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, item);
        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(lineText);
        lineText.startDrag(data, shadowBuilder, null, 0);
    }

    /**
     * Posted through the view so it can be called from any thread; it does nothing before
     * onCreateView has created the button.
     */
    public void enablePromoteButton() {
        if (promoteButton != null) {
            promoteButton.postDelayed(new Runnable() {
                public void run() {
                    promoteButton.setEnabled(true);
                }
            }, 0);
        }
    }

    /**
     * Every update is posted through its view, so callers may be off the UI thread. The index text
     * reads currentIndex when the Runnable runs, not when this is called; with currentIndex 2 and
     * five lines it shows "3/5". Views that do not exist yet are skipped.
     */
    public void showVariation(final Line line, int delay) {
        if (analysisText != null) {
            analysisText.postDelayed(new Runnable() {
                public void run() {
                    analysisText.setText(line.getDescription());
                }
            }, delay);
        }
        if (indexText != null) {
            indexText.postDelayed(new Runnable() {
                public void run() {
                    indexText.setText("" + (currentIndex + 1) + "/" + variations.size());
                }
            }, delay);
        }
        if (lineText != null) {
            lineText.postDelayed(new Runnable() {
                public void run() {
                    lineText.setTextColor(line.getPresentationColor());
                    lineText.setText(line.toString());
                }
            }, delay);
        }
        if (promoteButton != null) {
            promoteButton.postDelayed(new Runnable() {
                public void run() {
                    // The promote button always uses a 100 ms delay, whatever delay is passed, and
                    // stays disabled while the computer is analysing.
                    promoteButton.setEnabled(((ChessActivity) context).computerAnalyzing ? false : true);
                }
            }, 100);
        }
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Cancel removes the fragment, tells the listener, and returns at once.
            if (v == cancelCommentButton) {
                getActivity().getFragmentManager().beginTransaction().remove(VariationFragment.this).commit();
                listener.onVariationsDismissed();
                return;
            }
            else if (v == promoteButton) {
                ((ChessActivity) context).appendLineContinuation();
            }
            else if (v == forwardButton) {
                showNext();
            }
            else if (v == backwardButton) {
                showPrevious();
            }
        }

    };

    View.OnLongClickListener onLongClickListenerFw = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // A long press on forward jumps to the last line.
            currentIndex = variations.size() - 1;
            showVariation(variations.get(currentIndex), 0);
            return true;
        }
    };

    View.OnLongClickListener onLongClickListenerBw = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // A long press on backward jumps to the first line.
            currentIndex = 0;
            showVariation(variations.get(currentIndex), 0);
            return true;
        }
    };



    /**
     * Throws when the list is empty or not set.
     */
    public Line currentLine() {
        return variations.get(currentIndex);
    }

    /**
     * Holds the lines being shown; the delete button removes entries from this same list.
     */
    List<Line> variations = null;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment VariationFragment.
     */
    public static VariationFragment newInstance(ArrayList<Line> variations) {
        VariationFragment fragment = new VariationFragment();
        Bundle args = new Bundle();
        args.putSerializable("variations", variations);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Replaces the list and shows its last line, so the list must not be empty: an empty list
     * gives index -1 and get throws.
     */
    public void setVariations(ArrayList<Line> variations) {
        this.variations = variations;
        currentIndex = this.variations.size() - 1;
        showVariation(this.variations.get(currentIndex), 0);
    }

    /**
     * Clamped at the end: with three lines and currentIndex 2, the index becomes 3, is clamped
     * back to 2, and the same line is shown again.
     */
    public void showNext() {
        currentIndex++;
        if (currentIndex > variations.size() - 1) {
            currentIndex = variations.size() - 1;
        }
        showVariation(variations.get(currentIndex), 0);
    }

    /**
     * Clamped at 0, so at the first line it shows the first line again.
     */
    public void showPrevious() {
        currentIndex--;
        if (currentIndex < 0) {
            currentIndex = 0;
        }
        showVariation(variations.get(currentIndex), 0);
    }

    /**
     * The framework recreates fragments through this constructor, so the data must come through
     * newInstance's arguments.
     */
    public VariationFragment() {
        // Required empty public constructor
    }

    /**
     * This overload and the Context overload below set the same fields, so it does not matter
     * whether one or both run.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        dirty = false;
        context = activity;
        if (activity instanceof FragmentInteractionListener) {
            listener = (FragmentInteractionListener) activity;
        } else {
            // The host is also cast to ChessActivity elsewhere in this class, so it must be one as
            // well.
            throw new RuntimeException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        dirty = false;
        this.context = context;
        if (context instanceof FragmentInteractionListener) {
            listener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dirty = false;
        // Without arguments, variations stays null until setVariations is called, and onCreateView
        // needs it to be set and non-empty.
        if (getArguments() != null) {
            variations = (List<Line>) getArguments().getSerializable("variations");
            // Navigation starts from the last line.
            currentIndex = variations.size() - 1;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        dirty = false;
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_variation, container, false);
        analysisText = (TextView) rootView.findViewById(R.id.ana);
        indexText = (TextView) rootView.findViewById(R.id.index);
        lineText = (TextView) rootView.findViewById(R.id.line);
        // Lets a long line scroll inside its TextView.
        lineText.setMovementMethod(new ScrollingMovementMethod());
        deleteButton = (ImageView) rootView.findViewById(R.id.delete);
        commentButton = (ImageView) rootView.findViewById(R.id.comment);
        promoteButton = (ImageView) rootView.findViewById(R.id.promote_to_main);
        // Promote starts disabled; showVariation enables it 100 ms later unless the computer is
        // analysing.
        promoteButton.setEnabled(false);
        forwardButton = (ImageView) rootView.findViewById(R.id.forward);
        backwardButton = (ImageView) rootView.findViewById(R.id.backward);
        cancelCommentButton = (ImageView) rootView.findViewById(R.id.cancel_comment);

        cancelCommentButton.setOnClickListener(onClickListener);
        promoteButton.setOnClickListener(onClickListener);
        forwardButton.setOnClickListener(onClickListener);
        backwardButton.setOnClickListener(onClickListener);

        // Long presses jump to the ends of the list, while the click listener steps one line at a
        // time.
        forwardButton.setOnLongClickListener(onLongClickListenerFw);
        backwardButton.setOnLongClickListener(onLongClickListenerBw);

        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (variations.size() > 0) {
                    Line line = variations.get(currentIndex);
                    if (line.added || !(line instanceof AnalysisVariation)) {
                        dirty = true;
                    }
                    variations.remove(currentIndex);
                }
                currentIndex--;
                if (currentIndex < 0) {
                    currentIndex = 0;
                }
                // Removing the last remaining line removes the fragment and notifies the listener,
                // as cancel does.
                if (variations.size() == 0) {
                    getActivity().getFragmentManager().beginTransaction().remove(VariationFragment.this).commit();
                    listener.onVariationsDismissed();
                }
                else {
                    showVariation(variations.get(currentIndex), 0);
                }
            }
        });
        commentButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Confirming stores the edited comment on the current line and refreshes the
                // board; the dialog is set not cancelable, so it closes only through one of its
                // buttons.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View dlgView = inflater.inflate(R.layout.comment_dialog, null);
                final EditText input = (EditText) dlgView.findViewById(R.id.comment);
                builder.setView(dlgView)
                        .setTitle("Edit Variation Comment")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                variations.get(currentIndex).setComment(input.getText().toString());
                                ((ChessActivity) context).refreshBoard();
                                dialog.dismiss();
                            }
                        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

                // The field is prefilled with any existing comment.
                if (variations.get(currentIndex).getComment() != null) {
                    input.setText(variations.get(currentIndex).getComment());
                }
                // The created dialog is kept in the dialog field.
                dialog = builder.create();
                dialog.show();
                dialog.setCancelable(false);
            }

        });

        // The typeface is loaded from assets each time the view is created.
        Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/FIG-TN-1.otf");
        // To apply the Typeface to the TextView
        lineText.setTypeface(typeFace);

        if (lineText != null) {
            // Returning false while the computer is analysing leaves the long press unconsumed, so
            // no drag starts.
            lineText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (((ChessActivity) context).computerAnalyzing) {
                        return false;
                    }

                    startLineDrag();
                    return true;
                }
            });
        }

        // The description text starts the same drag as the line text.
        analysisText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (((ChessActivity) context).computerAnalyzing) {
                    return false;
                }

                startLineDrag();
                return true;
            }
        });

        // Shows the line at currentIndex, so variations must be set and non-empty by this point.
        showVariation(variations.get(currentIndex), 0);

        return rootView;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The board is refreshed only when a deletion marked the list dirty.
        if (dirty) {
            ((ChessActivity) context).refreshBoard();
        }
        listener = null;
    }

    /**
     * Holds the comment dialog last created.
     */
    Dialog dialog = null;
}
