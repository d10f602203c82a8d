// Stand-in for Google Play services' Google+ API (com.google.android.gms.plus.model.people): the people a profile load found, readable until released.
package com.google.android.gms.plus.model.people;

import java.util.ArrayList;
import java.util.List;

public class PersonBuffer {

    private List<Person> people;

    public PersonBuffer(List<Person> people) {
        this.people = new ArrayList<>(people);
    }

    public int getCount() {
        return people == null ? 0 : people.size();
    }

    public Person get(int position) {
        if (people == null) {
            throw new IllegalStateException("The buffer was released");
        }
        return people.get(position);
    }

    public void release() {
        people = null;
    }
}
