/*
 * Inflates the screen layout, finds the clear label and registers the fragment itself as that
 * label's click listener, so every tap on the label is delivered to onClick.
 */
package ml.yike.yueyin.mp3.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ml.yike.yueyin.R;

public class ManagementFragment extends Fragment implements View.OnClickListener {

    private TextView tv_clear;

    /**
     * Factory with no arguments; the fragment passes no Bundle state.
     */
    public static ManagementFragment newInstance() {
        return new ManagementFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download, container, false);

        tv_clear = view.findViewById(R.id.tv_clear);
        // Because the fragment is the listener, a tap on this label goes to onClick below and
        // nowhere else.
        tv_clear.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
    }
}
