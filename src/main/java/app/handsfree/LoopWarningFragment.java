/*
 * Shows a warning layout whose main area, when tapped, opens a new LoopWarningDialog through the
 * fromOption path. Every tap builds a fresh dialog object.
 */
package app.handsfree;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.norvotix.french6000.R;

public class LoopWarningFragment extends Fragment
{
   /**
    * The framework needs a public no-argument constructor to recreate the fragment.
    */
   public LoopWarningFragment()
   {
   }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.hands_free_loop_warning_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        LinearLayout warningMain = view.findViewById(R.id.main_loop_warning_layout);
        warningMain.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // getActivity serves as the context here; the dialog casts it to both Activity and
                // AppCompatActivity.
                LoopWarningDialog warningDialog = new LoopWarningDialog(getActivity());
                warningDialog.showDialog(true);
            }
        });
    }
}
