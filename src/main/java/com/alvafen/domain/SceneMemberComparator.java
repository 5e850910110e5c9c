/*
 * Orders scene members by their item's aviId, ascending, using the difference of int-truncated
 * ids.
 */
package com.alvafen.domain;

import java.util.Comparator;

public class SceneMemberComparator implements Comparator<SceneMember> {

    @Override
    public int compare(SceneMember item1, SceneMember item2) {
        return (int) item1.getOperableItem().getAviId() - (int) item2.getOperableItem().getAviId();
    }

}
