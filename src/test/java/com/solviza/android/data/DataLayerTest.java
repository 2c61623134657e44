/*
 * Exercises DataLayer against the Robolectric application context, asserting the values that come
 * back. One test follows a group through insertion, selection by id, a merge that fails, a merge
 * that succeeds and removal. The other checks that post bookmarks and notification exclusions are
 * stored once per id and read back as null when there are none.
 */
package com.solviza.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.robolectric.RuntimeEnvironment;

import com.solviza.android.Extras.FriendModel;
import com.solviza.android.Extras.GroupModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own DataLayer.
     */
    private final DataLayer dataLayer = new DataLayer(RuntimeEnvironment.getApplication());

    /**
     * Fills only the name, phone and contact id; the other four FriendModel arguments are null.
     */
    private static FriendModel friend(String name, String phone, long contactId) {
        return new FriendModel(name, null, null, phone, null, null, contactId);
    }

    @Test
    public void groupsAreInsertedSelectedMergedAndRemoved() {
        dataLayer.insertGroup("Climbing", Arrays.asList(friend("Ann Lee", "555-0101", 11), friend("Bo Ray", "555-0102", 12)));
        // The count of one that follows requires that a group inserted with no members does not
        // come back from selectAllGroups.
        dataLayer.insertGroup("Empty", new ArrayList<FriendModel>());

        List<GroupModel> groups = dataLayer.selectAllGroups();
        assertEquals(1, groups.size());
        GroupModel group = groups.get(0);
        assertEquals("Climbing", group.getName());
        // Members are read by index, so the test relies on them coming back in the order they were
        // inserted.
        List<FriendModel> members = new ArrayList<FriendModel>(group.getMembers());
        assertEquals(2, members.size());
        assertEquals("Ann Lee", members.get(0).getFullName());
        assertEquals("555-0102", members.get(1).getPhone());
        assertEquals(12, members.get(1).getContactId());

        // The group id is a string holding a long, which selectGroup, mergeGroup and removeGroup
        // take.
        long id = Long.parseLong(group.getId());
        assertEquals(2, dataLayer.selectGroup(id).getMembers().size());

        // A member with no number fails the merge, and the group stays as it was.
        assertThrows(IllegalArgumentException.class, () -> dataLayer.mergeGroup("Bouldering",
                Arrays.asList(friend("Cy Moe", "555-0103", 13), friend("Di Fox", null, 14)), id));
        // After the failed merge the name is unchanged and there is still one group, so nothing
        // from the merge may be written before the bad member is found.
        assertEquals("Climbing", dataLayer.selectGroup(id).getName());
        assertEquals(1, dataLayer.selectAllGroups().size());

        // A successful merge leaves a new group: the old id selects null and the only group left
        // carries the new name and member.
        dataLayer.mergeGroup("Bouldering", Arrays.asList(friend("Cy Moe", "555-0103", 13)), id);
        assertNull(dataLayer.selectGroup(id));
        groups = dataLayer.selectAllGroups();
        assertEquals(1, groups.size());
        assertEquals("Bouldering", groups.get(0).getName());
        assertEquals("Cy Moe", groups.get(0).getMembers().iterator().next().getFullName());

        dataLayer.removeGroup(Long.parseLong(groups.get(0).getId()));
        assertEquals(0, dataLayer.selectAllGroups().size());
    }

    @Test
    public void bookmarksAndNotificationExclusionsAreKeptOnceEach() {
        // With nothing stored, both getters give null rather than an empty list.
        assertNull(dataLayer.getPostBookmarkIds());
        assertNull(dataLayer.getExcludedNotificationIds());

        dataLayer.addPostBookmark(7, 1000L);
        // The same id with a later time adds no second entry, so ids 7 and 9 each appear once.
        dataLayer.addPostBookmark(7, 2000L);
        dataLayer.addPostBookmark(9, 1000L);
        assertEquals(Arrays.asList(7L, 9L), dataLayer.getPostBookmarkIds());
        // Clears all bookmarks, after which the getter gives null again.
        dataLayer.removePostBookmarks();
        assertNull(dataLayer.getPostBookmarkIds());

        dataLayer.addNotificationExclusion(42, 1000L);
        dataLayer.addNotificationExclusion(42, 1000L);
        assertEquals(Arrays.asList(42L), dataLayer.getExcludedNotificationIds());
    }
}
