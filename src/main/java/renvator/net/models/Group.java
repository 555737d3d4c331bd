/*
 * A recipient entry with id, name, description and an isGroup flag that can be written to a Parcel
 * and rebuilt from it.
 */
package renvator.net.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Group implements Parcelable {
    public String id;
    public String name;
    public String description;
    public boolean isGroup;

    /**
     * Fields are read in exactly the order writeToParcel writes them; reordering either side
     * scrambles the values.
     */
    protected Group(Parcel in) {
        id = in.readString();
        name = in.readString();
        description = in.readString();
        isGroup = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(description);
        // The boolean travels as one byte: 1 for true, 0 for false.
        dest.writeByte((byte) (isGroup ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Group> CREATOR = new Creator<Group>() {
        @Override
        public Group createFromParcel(Parcel in) {
            return new Group(in);
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };
}
