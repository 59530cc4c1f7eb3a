/*
 * Lists the logged-in user's groups and runs every group action through dialogs: create, view,
 * edit members, delete and leave. onCreateView fills a group adapter from the model's sorted
 * groups and registers a groups observer keyed by the class's simple name, and onDestroyView
 * removes it by the same key. Tapping a group opens the member editor when the logged user is its
 * admin, otherwise a read-only view. Each action calls a model method with an INetworkCallback and
 * shows progress only if that call did not throw; the callback later reports the resulting
 * Message, and some failures show the dialog again for correction.
 */
package de.valritec.deptsomat.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import de.valritec.deptsomat.R;
import de.valritec.deptsomat.application.DeptsomatException;
import de.valritec.deptsomat.application.Group;
import de.valritec.deptsomat.application.INetworkCallback;
import de.valritec.deptsomat.application.IObserver;
import de.valritec.deptsomat.application.Message;
import de.valritec.deptsomat.application.User;
import de.valritec.deptsomat.array_adapter.ArrayAdapterGroup;
import de.valritec.deptsomat.array_adapter.ArrayAdapterUser;
import de.valritec.deptsomat.array_adapter.ItemSelectionMultiple;
import de.valritec.deptsomat.array_adapter.ItemSelectionSingle;

import java.util.ArrayList;

public class FragmentUserGroups extends Fragment {
    /**
     * Both fields are assigned in onCreateView and read by every dialog handler, so the handlers
     * assume the view has been created.
     */
    private Controller controller;
    private ActivityABS activityABS;

    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.fragment_user, container, false);

        // The casts require the host activity to be an ActivityABS and the application context to
        // be a Controller; any other host throws ClassCastException here.
        activityABS = (ActivityABS) getActivity();
        controller = (Controller) activityABS.getApplicationContext();

        // The layout has a generic button and list, so this fragment sets the button's label
        // itself.
        Button btnCreateGroup = (Button)view.findViewById(R.id.button);
        btnCreateGroup.setText(R.string.action_create_group);
        btnCreateGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCallGroupCreate();
            }
        });

        // The adapter starts with the sorted groups at creation time; later changes arrive only
        // through the observer below.
        final ArrayAdapterGroup adapterGroupsList = new ArrayAdapterGroup(getContext(), controller.getModel().getSortedGroups(), R.layout.listview_item_with_description);
        // On each groups change the whole adapter content is replaced by a freshly sorted list
        // rather than patched.
        controller.getModel().addGroupsObserver(new IObserver() {
            @Override
            public void valueChanged() {
                adapterGroupsList.clear();
                adapterGroupsList.addAll(controller.getModel().getSortedGroups());
                adapterGroupsList.notifyDataSetChanged();
            }
        }, this.getClass().getSimpleName());

        ListView listGroups = (ListView) view.findViewById(R.id.list);
        listGroups.setAdapter(adapterGroupsList);
        listGroups.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                final Group group = adapterGroupsList.getItem(position);
                // Admin rights decide the dialog: admins get the editable member list, other
                // members the read-only view with a leave button.
                if (group.isLoggedUserAdmin()) onCallGroupEdit(group);
                else onCallGroupDisplay(group);
            }
        });
        // The selection helper is not stored in a field; its triggerAction maps the chosen action
        // id to delete or leave, and any other id does nothing.
        new ItemSelectionSingle<Group>(adapterGroupsList, listGroups) {
            @Override
            public void triggerAction(int itemID, Group item) {
                switch (itemID) {
                    case R.id.action_delete:
                        onCallGroupDelete(item);
                        break;
                    case R.id.action_leave:
                        onCallGroupLeave(item);
                        break;
                }
            }
            protected String setActionBarTitle(Group selectedItem) {
                return selectedItem.getName();
            }
        };

        return view;
    }

    @Override
    public void onDestroyView() {
        // Removed with the same key used at registration and before super, so the model stops
        // refreshing the adapter of a view that is being destroyed.
        controller.getModel().removeGroupsObserver(this.getClass().getSimpleName());
        super.onDestroyView();
    }

    private void onCallGroupCreate() {
        // A new dialog is built on every call, so no input from an earlier create attempt carries
        // over.
        final Dialog groupCreatePopup = new Dialog(activityABS);
        groupCreatePopup.setContentView(R.layout.popup_create_group);
        groupCreatePopup.setTitle(R.string.action_create_group);

        ImageButton button = (ImageButton) groupCreatePopup.findViewById(R.id.button_create_group);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText groupCreate = (EditText) groupCreatePopup.findViewById(R.id.text_create_group);
                // The name is read when the button is pressed and also captured by the callback,
                // which later looks the new group up under that name.
                final String groupName = groupCreate.getText().toString();
                try {
                    // createGroup can throw a DeptsomatException before any network work; the
                    // catch below then shows the error on the name field and the dialog stays
                    // open.
                    controller.getModel().createGroup(groupName, new INetworkCallback() {
                        @Override
                        public void onTaskReceived(Message msg) {
                            activityABS.showProgress(false);
                            if (msg.isSuccess()) {
                                activityABS.showMessage(msg);
                                // On success the new group is fetched by name and opened straight
                                // in the member editor, so members can be added right away.
                                onCallGroupEdit(controller.getModel().getGroup(groupName));
                            }
                            else if (msg.isReturnError()) {
                                activityABS.showRetry(true);
                                activityABS.showMessage(msg);
                            }
                            else {
                                // For other failures the same dialog, dismissed below, is shown
                                // again with the typed name still present and the server's message
                                // on the field.
                                groupCreatePopup.show();
                                groupCreate.setError(msg.getMessage());
                            }
                        }
                    });
                    // Progress and dismissal happen only when createGroup returned without
                    // throwing; a thrown exception jumps past both.
                    activityABS.showProgress(R.string.progress_creating_group);
                    groupCreatePopup.dismiss();
                } catch (DeptsomatException e) {
                    groupCreate.setError(e.getDeptsomatMessage().getMessage());
                }
            }
        });
        groupCreatePopup.show();
    }

    private void onCallGroupDisplay(final Group group) {
        final Dialog groupDisplayPopup = new Dialog(activityABS);
        groupDisplayPopup.setContentView(R.layout.popup_display_group);

        TextView tvGroupName = (TextView) groupDisplayPopup.findViewById(R.id.tvGroupName);
        tvGroupName.setText(group.getName());

        TextView tvGroupAdmin = (TextView) groupDisplayPopup.findViewById(R.id.user_info_display_group_admin);
        // The admin's name is passed with a leading ": " as the format argument of the
        // info_group_admin string.
        tvGroupAdmin.setText(getString(R.string.info_group_admin, ": " + group.getUserAdmin().getName()));

        ImageButton buttonLeave = (ImageButton) groupDisplayPopup.findViewById(R.id.user_info_display_group_leave);
        buttonLeave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The display dialog is closed first, so only the leave confirmation stays on
                // screen.
                groupDisplayPopup.dismiss();
                onCallGroupLeave(group);
            }
        });

        ListView groupDisplayList = (ListView) groupDisplayPopup.findViewById(R.id.user_info_display_group);
        // Each dialog has its own members adapter.
        final ArrayAdapterUser adapterGroupUserList = new ArrayAdapterUser(activityABS, new ArrayList<>(group.getSortedUserAllExAdmin()) ,R.layout.listview_group_user);
        adapterGroupUserList.setCurrentFocusedGroup(group);
        groupDisplayList.setAdapter(adapterGroupUserList);
        groupDisplayList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a member hands that User to the activity to show their contact.
                activityABS.showUserContact(adapterGroupUserList.getItem(position));
            }
        });

        groupDisplayPopup.show();
    }

    private void onCallGroupEdit(final Group group) {
        final Dialog groupChangePopup = new Dialog(getContext());
        groupChangePopup.setContentView(R.layout.popup_change_group);
        // The adapter is a copy of the members, so removals and additions stay local until save.
        // It belongs to this dialog, which may be shown again after another dialog was opened.
        final ArrayAdapterUser adapterGroupUserList = new ArrayAdapterUser(activityABS, new ArrayList<>(group.getSortedUserAllExAdmin()), R.layout.listview_group_user);

        TextView tvGroupName = (TextView) groupChangePopup.findViewById(R.id.tvGroupName);
        tvGroupName.setText(group.getName());

        // Final because the lookup callback below hides and restores this button.
        final ImageButton button = (ImageButton) groupChangePopup.findViewById(R.id.button_add_user);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final View status = groupChangePopup.findViewById(R.id.status_add_user);
                final EditText userAdd = (EditText) groupChangePopup.findViewById(R.id.user_info_change_group_user);
                String userName = userAdd.getText().toString();

                // checkUserToAdd returns a Message without a callback; only when it reports
                // success does the network lookup start.
                Message msg = controller.getModel().checkUserToAdd(userName, group);
                if (!msg.isSuccess()) {
                    userAdd.setError(msg.getMessage());
                } else {
                    // Input is disabled and the button swapped for a status view so no second
                    // lookup starts while one is pending; the callback restores all three on
                    // either outcome.
                    userAdd.setEnabled(false);
                    button.setVisibility(View.INVISIBLE);
                    status.setVisibility(View.VISIBLE);

                    controller.getModel().checkForUser(userName, new INetworkCallback() {
                        @Override
                        public void onTaskReceived(Message msg) {
                            if (msg.isSuccess()) {
                                // A successful lookup carries the found User as the message
                                // object; it is added only to this dialog's adapter, and the group
                                // stays unchanged until save.
                                adapterGroupUserList.addAll((User) msg.getObject());
                                userAdd.setText(null);
                            }
                            else {
                                userAdd.setError(msg.getMessage());
                            }
                            userAdd.setEnabled(true);
                            status.setVisibility(View.INVISIBLE);
                            button.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });

        ImageButton buttonSave = (ImageButton) groupChangePopup.findViewById(R.id.user_info_change_group_save);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save diffs the group's current members against the adapter using
                // User.contains checks; for example, current [A, B, C] and edited [B, C, D] give
                // usersToDelete [A] and usersToAdd [D].
                ArrayList<User> usersPerGroup = group.getSortedUserAllExAdmin();
                ArrayList<User> usersPerGroupNew = adapterGroupUserList.getItems();
                ArrayList<User> usersToAdd = new ArrayList<>();
                ArrayList<User> usersToDelete = new ArrayList<>();
                for (User user: usersPerGroup) {
                    if (!usersPerGroupNew.contains(user)) usersToDelete.add(user);
                }
                for (User userNew: usersPerGroupNew) {
                    if (!usersPerGroup.contains(userNew)) usersToAdd.add(userNew);
                }
                // The dialog is dismissed before editGroup, but it keeps its adapter, so a failed
                // save can show it again with the edits intact.
                groupChangePopup.dismiss();

                try {
                    // false is passed here while onCallGroupLeave passes true; a return error
                    // offers retry, and any other failure reopens this dialog.
                    controller.getModel().editGroup(group, usersToAdd, usersToDelete, false, new INetworkCallback() {
                        @Override
                        public void onTaskReceived(Message msg) {
                            activityABS.showProgress(false);
                            activityABS.showMessage(msg);
                            if (msg.isReturnError()) activityABS.showRetry(true);
                            else if (!msg.isSuccess()) groupChangePopup.show();
                        }
                    });
                } catch (DeptsomatException e) {
                    // A synchronous exception shows its message and returns before progress is
                    // shown; the dismissed dialog is not reopened in this case.
                    activityABS.showMessage(e.getDeptsomatMessage());
                    return;
                }
                activityABS.showProgress(R.string.progress_editing_group);
            }
        });

        ListView groupChgList = (ListView) groupChangePopup.findViewById(R.id.user_info_change_group);
        adapterGroupUserList.setCurrentFocusedGroup(group);
        groupChgList.setAdapter(adapterGroupUserList);
        groupChgList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                activityABS.showUserContact(adapterGroupUserList.getItem(position));
            }
        });

        // Whatever action id is chosen, every selected user is removed from the adapter only; the
        // removal reaches the server through the diff on save.
        new ItemSelectionMultiple<User>(adapterGroupUserList, groupChgList) {
            @Override
            public void triggerAction(int itemID, ArrayList<User> items) {
                for(User user: items) {
                    adapterGroupUserList.remove(user);
                }
            }
        };

        groupChangePopup.show();
    }

    private void onCallGroupDelete(final Group group) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activityABS);
        // The group name fills the question string so the user sees which group will be deleted.
        builder.setTitle(getString(R.string.question_delete_really, group.getName()));

        builder.setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    // The group is deleted by name, and the callback hands the whole result
                    // Message to the activity's doOnPostExecute.
                    controller.getModel().deleteGroup(group.getName(), new INetworkCallback() {
                        @Override
                        public void onTaskReceived(Message msg) {
                            activityABS.doOnPostExecute(msg);
                        }
                    });
                    } catch (DeptsomatException e) {
                    // A synchronous failure is only printed to the stack trace, and the return
                    // skips showing progress.
                    e.printStackTrace();
                    return;
                }
                activityABS.showProgress(R.string.progress_deleting_group);
            }
        });
        // A null listener means cancel just closes the dialog without any model call.
        builder.setNegativeButton(R.string.action_cancel, null);

        // Create the AlertDialog object and show it
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void onCallGroupLeave(final Group group) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activityABS);
        builder.setMessage(getString(R.string.question_leave_really, group.getName()))
                .setTitle(R.string.info_group_leave);

        builder.setPositiveButton(R.string.action_leave, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ArrayList<User> usersToDelete = new ArrayList<>();
                // Leaving is a member removal of the logged user alone, sent through the same
                // editGroup call the editor uses.
                usersToDelete.add(controller.getModel().getUserLogged());
                try {
                    // Nothing is added, so the add list is null, and the flag is true, unlike the
                    // editor's save.
                    controller.getModel().editGroup(group, null, usersToDelete, true, new INetworkCallback() {
                        @Override
                        public void onTaskReceived(Message msg) {
                            activityABS.doOnPostExecute(msg);
                        }

                    });
                } catch (DeptsomatException e) {
                    // A synchronous failure shows its message, and the return skips showing
                    // progress.
                    activityABS.showMessage(e.getDeptsomatMessage());
                    return;
                }
                activityABS.showProgress(R.string.progress_leaving_group);
            }
        });

        builder.setNegativeButton(R.string.action_cancel, null);

        // Create the AlertDialog object and show it
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
