package dashboard;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import model.DashboardTopic;

/**
 * The topics of a Learn page, handed from the dashboard to the lesson screen so that it can move
 * on to the next unfinished subtopic.
 */
public class DashboardListParcel implements Parcelable {

    public final ArrayList<DashboardTopic> items;

    public DashboardListParcel(ArrayList<DashboardTopic> items) {
        this.items = items;
    }

    @SuppressWarnings("unchecked")
    protected DashboardListParcel(Parcel in) {
        items = (ArrayList<DashboardTopic>) in.readSerializable();
    }

    public ArrayList<DashboardTopic> getItems() {
        return items;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(items);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DashboardListParcel> CREATOR = new Creator<DashboardListParcel>() {
        @Override
        public DashboardListParcel createFromParcel(Parcel in) {
            return new DashboardListParcel(in);
        }

        @Override
        public DashboardListParcel[] newArray(int size) {
            return new DashboardListParcel[size];
        }
    };
}
