/*
 * First page of an add-item form. It collects a category, title, description, credits, an optional
 * credit link and video, and multi-selected item types and versions, then hands the values to the
 * host activity through FragmentAdd1CallBack. Once the view exists, a posted task requests the
 * generic data, and the response fills the raw type array and the parallel version id and name
 * lists that the selection dialogs read. Choosing a category clears any type and version choices.
 * The type dialog lists only the stored types whose parent code matches the chosen category
 * position. The host calls checkAllValidations, which checks the fields in a fixed order and
 * reports only the first failure as a toast.
 */
package com.quanoren.empe.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quanoren.empe.R;
import com.quanoren.empe.helpers.EMPERestClient;
import com.quanoren.empe.helpers.Logger;
import com.quanoren.empe.helpers.ProgressDialogAsync;
import com.quanoren.empe.helpers.SFDialogSingleChoice;
import com.quanoren.empe.helpers.SFToast;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentAdd1Item extends Fragment {
    /**
     * Set from the host activity in onAttach; checkAllValidations sends the validated form values
     * through it.
     */
    FragmentAdd1CallBack mCallBack;
    //permanent objects
    Context context;

    //UI elements
    TextView fa1l_tv_type, fa1l_tv_item_type, fa1l_tv_item_version_support;
    EditText fa1l_et_title, fa1l_et_description, fa1l_et_credit, fa1l_et_credit_link, fa1l_et_video;

    //data
    int selected_cat_pos = 0;
    /**
     * The raw "types" array from the generic-data response; it stays null until a successful load,
     * and until then getSubCategories returns an empty list.
     */
    JSONArray itemJsonArray;
    /**
     * These three lists are rebuilt together by getSubCategories, so position i in the type dialog
     * maps to itemIdsArrayList.get(i).
     */
    ArrayList<String> itemIdsArrayList = new ArrayList<>();
    ArrayList<String> itemNamesArrayList = new ArrayList<>();
    ArrayList<String> itemParentArrayList = new ArrayList<>();
    /**
     * Parallel version lists filled from the response: position i in the version dialog maps to
     * versionIdArrayList.get(i).
     */
    ArrayList<String> versionIdArrayList = new ArrayList<>();
    ArrayList<String> versionNameArrayList = new ArrayList<>();
    /**
     * Indices checked in the type and version dialogs, passed back as the preselection when a
     * dialog reopens; null means nothing is preselected.
     */
    Integer[] type_indices, versions_indices;
    /**
     * item_type and item_version hold comma-joined ids built by the dialogs; the other fields are
     * filled by checkAllValidations just before the callback.
     */
    String category, title, desc, credit, credit_link, video, item_type, item_version;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails here, with a message naming the
            // context.
            mCallBack = (FragmentAdd1CallBack) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FragmentAdd1CallBack");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add1_layout, container, false);
        context = getActivity();
        fa1l_tv_type = (TextView) rootView.findViewById(R.id.fa1l_tv_type);
        fa1l_tv_item_type = (TextView) rootView.findViewById(R.id.fa1l_tv_item_type);
        fa1l_tv_item_version_support = (TextView) rootView.findViewById(R.id.fa1l_tv_item_version_support);
        fa1l_et_title = (EditText) rootView.findViewById(R.id.fa1l_et_title);
        // The asterisk in the hint marks a required field; credit link and video get no asterisk,
        // and checkAllValidations lets both be empty.
        fa1l_et_title.setHint(Html.fromHtml("Title <font color='#FF0000'>*</font>"));
        fa1l_et_description = (EditText) rootView.findViewById(R.id.fa1l_et_description);
        fa1l_et_description.setHint(Html.fromHtml("Description <font color='#FF0000'>*</font>"));
        fa1l_et_credit = (EditText) rootView.findViewById(R.id.fa1l_et_credit);
        fa1l_et_credit.setHint(Html.fromHtml("Creator/Credits <font color='#FF0000'>*</font>"));
        fa1l_et_credit_link = (EditText) rootView.findViewById(R.id.fa1l_et_credit_link);
        fa1l_et_video = (EditText) rootView.findViewById(R.id.fa1l_et_video);

        fa1l_tv_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Single-choice dialog over category_array, with the current position preselected.
                SFDialogSingleChoice.showDialogSecond(context, getString(R.string.filter_type), R.color.app_primary, selected_cat_pos, new SFDialogSingleChoice.SFDialogSingleChoiceIFace() {
                    @Override
                    public void onItemSelected(int position, String selectedText) {
                        fa1l_tv_type.setText(selectedText);
                        selected_cat_pos = position;

                        //reset other's values
                        fa1l_tv_item_type.setText("");
                        // Type and version choices are cleared so values picked under the previous
                        // category can't be submitted; with item_type null, checkAllValidations
                        // asks for a new selection.
                        fa1l_tv_item_version_support.setText("");
                        type_indices = null;
                        versions_indices = null;
                        item_type = item_version = null;

                    }
                }, getResources().getStringArray(R.array.category_array));
            }
        });

        fa1l_tv_item_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // setAdapter turns the category position into a parent code and opens the type
                    // dialog; a JSONException from a malformed type entry is only printed, and no
                    // dialog appears.
                    setAdapter(selected_cat_pos);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        fa1l_tv_item_version_support.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the version names into an array for the dialog; before the generic data
                // loads the array is empty and the dialog shows no entries.
                String[] items = new String[versionNameArrayList.size()];
                for (int i = 0; i < versionNameArrayList.size(); i++) {
                    items[i] = versionNameArrayList.get(i);
                }
                new MaterialDialog.Builder(context)
                        .items(items)
                        .itemsColorRes(R.color.app_primary_text)
                        .backgroundColorRes(R.color.app_white)
                        .dividerColorRes(R.color.app_divider)
                        .positiveText("Choose")
                        .itemsCallbackMultiChoice(versions_indices, new MaterialDialog.ListCallbackMultiChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                                // Example: checking "1.0" at position 1 and "2.0" at position 3
                                // gives which=[1,3], the label "1.0,2.0" and item_version
                                // "id1,id3". An empty selection leaves item_version as "", which
                                // validation rejects.
                                versions_indices = which;
                                item_version = "";
                                String myText = "";
                                //check if contains All Version. If yes, then map it to its corresponding ID else map to every selected item
                                for (int i = 0; i < text.length; i++) {
                                    // If "All Versions" is among the checked entries, the loop
                                    // replaces anything built so far with its id and name alone,
                                    // clears the stored indices and stops. For example, [1.0, All
                                    // Versions] ends as just the All Versions id.
                                    if (text[i].toString().equals("All Versions")) {
                                        item_version = versionIdArrayList.get(which[i]);
                                        myText = text[i].toString();
                                        versions_indices = null;
                                        break;
                                    } else {
                                        if (i == 0) {
                                            item_version = versionIdArrayList.get(which[i]);
                                            myText = text[i].toString();
                                        } else {
                                            myText += "," + text[i].toString();
                                            item_version += "," + versionIdArrayList.get(which[i]);
                                        }
                                    }
                                }
                                fa1l_tv_item_version_support.setText(myText);
                                // Returning true lets the dialog accept the new selection.
                                return true;
                            }
                        })
                        .show();
            }
        });
        // Posting defers the request until after onCreateView returns, so fa1l_tv_type, which
        // onSuccess writes to, is already assigned.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                getGenericData();
            }
        });
        return rootView;
    }

    public void checkAllValidations() {
        // The category is the first two letters of the shown category, upper-cased: "Map" becomes
        // "MA", the same codes setAdapter uses. The text must hold at least two characters here,
        // or substring throws.
        category = fa1l_tv_type.getText().toString().substring(0, 2).toUpperCase();
        title = fa1l_et_title.getText().toString().trim();
        desc = fa1l_et_description.getText().toString().trim();
        credit = fa1l_et_credit.getText().toString().trim();
        credit_link = fa1l_et_credit_link.getText().toString().trim();
        video = fa1l_et_video.getText().toString().trim();

        // The checks run in the order title, description, credit, link, type and version; the
        // first one that fails shows its toast and nothing is sent.
        if (!title.isEmpty()) {
            if (!desc.isEmpty()) {
                if (!credit.isEmpty()) {
                    if (credit_link.startsWith("http://") || credit_link.startsWith("https://") || credit_link.isEmpty()) {
                        if (item_type != null && !item_type.isEmpty()) {
                            if (item_version != null && !item_version.isEmpty()) {
                                //since all of them are required then send them to next page
                                mCallBack.openNextPage(category, title, desc, credit, credit_link, video, item_type, item_version);
                            } else {
                                SFToast.createErrorToast(context, "Select an item version");
                            }
                        } else {
                            SFToast.createErrorToast(context, "Select an item type");
                        }
                    } else {
                        SFToast.createErrorToast(context, "credit link must start with http://");
                    }
                } else {
                    SFToast.createErrorToast(context, "Credit/Creator can't be empty");
                }
            } else {
                SFToast.createErrorToast(context, "Please enter some description");
            }
        } else {
            SFToast.createErrorToast(context, "Title can't be empty");
        }
    }

    @Override
    public void onDestroy() {
        // Hands EMPERestClient.cancel the same context that getGenericData posted with, before the
        // fragment is destroyed.
        EMPERestClient.cancel(context);
        super.onDestroy();

    }

    //interface between this activity and fragment CallBacks
    public interface FragmentAdd1CallBack {
        /**
         * The values arrive in this order; item_type and item_version are comma-joined id lists.
         */
        void openNextPage(String category, String title, String desc, String credit, String credit_link, String video, String item_type, String item_version);
    }

    //get generic types
    void getGenericData() {
        // Shown in onStart and cancelled in onFinish, so it covers the whole request.
        final ProgressDialogAsync progressDialogAsync = new ProgressDialogAsync(context, getString(R.string.please_wait));
        RequestParams requestParams = new RequestParams();
        // The post carries empty RequestParams; the endpoint alone selects the data.
        EMPERestClient.post(context, EMPERestClient.getGenericData, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                progressDialogAsync.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.log(response.toString());

                try {
                    // A body with an "error" key counts as a failure: its message is toasted and
                    // the host activity is closed.
                    if (response.has("error")) {
                        SFToast.createErrorToast(context, response.getString("error"));
                        getActivity().finish();
                    } else {
                        // getJSONArray throws if "types" or "versions" is missing, and the catch
                        // below then toasts and closes the activity.
                        itemJsonArray = response.getJSONArray("types");
                        JSONArray versionJsonArray = response.getJSONArray("versions");
                        // The version lists are appended to without clearing, so each successful
                        // load adds its entries after any already present.
                        for (int i = 0; i < versionJsonArray.length(); i++) {
                            JSONObject iObject = versionJsonArray.getJSONObject(i);
                            versionIdArrayList.add(iObject.getString("id"));
                            versionNameArrayList.add(iObject.getString("name"));
                        }
                        //set default category
                        fa1l_tv_type.setText("Map");
                    }
                } catch (JSONException e) {
                    SFToast.createErrorToast(context, e.getMessage());
                    getActivity().finish();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // Both failure overloads, for a string body and for a JSON body, map the status
                // code to a generic message and close the activity.
                SFToast.createErrorToast(context, EMPERestClient.getGenericErrorMessage(statusCode));
                getActivity().finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                SFToast.createErrorToast(context, EMPERestClient.getGenericErrorMessage(statusCode));
                getActivity().finish();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // onFinish runs after success or failure, so the progress dialog is dismissed
                // either way.
                progressDialogAsync.cancel();
            }

        });
    }

    private void setAdapter(int position) throws JSONException {
        // Positions 0 to 4 each map to a two-letter parent code; any other position opens no
        // dialog.
        switch (position) {
            case 0:
                //Map
                //get subcategories

                openItemTypeDialog(getSubCategories("MA"));
                break;
            case 1:
                //Seed
                //get subcategories

                openItemTypeDialog(getSubCategories("SE"));
                break;
            case 2:
                //Mod
                //get subcategories

                openItemTypeDialog(getSubCategories("MO"));
                break;
            case 3:
                //Texture
                //get subcategories

                openItemTypeDialog(getSubCategories("TE"));
                break;
            case 4:
                //Skin
                //get subcategories

                openItemTypeDialog(getSubCategories("SK"));
                break;
        }

    }

    /**
     * alwaysCallMultiChoiceCallback makes the callback run on every check change, so item_type and
     * the label follow the checkboxes while the dialog is open, not only when Choose is pressed.
     */
    public void openItemTypeDialog(final ArrayList<String> arrayList) {
        String[] items = new String[arrayList.size()];
        for (int i = 0; i < arrayList.size(); i++) {
            items[i] = arrayList.get(i);
        }
        new MaterialDialog.Builder(context)
                .items(items)
                .positiveText("Choose")
                .itemsColorRes(R.color.app_primary_text)
                .backgroundColorRes(R.color.app_white)
                .dividerColorRes(R.color.app_divider)
                .alwaysCallMultiChoiceCallback()
                .itemsCallbackMultiChoice(type_indices, new MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                        String mytext = "";
                        // Stores the checked indices so the same entries are preselected the next
                        // time the dialog opens.
                        type_indices = which;
                        item_type = "";
                        for (int i = 0; i < text.length; i++) {
                            // An entry whose name contains "---" works like "All Versions": it
                            // replaces earlier picks, clears the indices and ends the loop. For
                            // example, picks at 0 and 2 where entry 2 contains "---" give just the
                            // id at 2.
                            if (text[i].toString().contains("---")) {
                                // which[i] indexes itemIdsArrayList because getSubCategories built
                                // that list in step with the names shown.
                                item_type = itemIdsArrayList.get(which[i]);
                                mytext = text[i].toString();
                                type_indices = null;
                                break;
                            } else {
                                if (i == 0) {
                                    mytext = text[i].toString();
                                    item_type = itemIdsArrayList.get(which[i]);
                                } else {
                                    mytext += "," + text[i].toString();
                                    item_type += "," + itemIdsArrayList.get(which[i]);
                                }
                            }
                        }
                        fa1l_tv_item_type.setText(mytext);
                        return true;
                    }
                })
                .show();
    }


    /**
     * Rebuilds the three lists from the entries whose parent_type equals the code, ignoring case,
     * and returns the names list that the type dialog shows.
     */
    private ArrayList<String> getSubCategories(String type) throws JSONException {
        itemIdsArrayList.clear();
        itemNamesArrayList.clear();
        itemParentArrayList.clear();
        if (itemJsonArray != null && itemJsonArray.length() > 0) {
            for (int i = 0; i < itemJsonArray.length(); i++) {
                JSONObject iObject = itemJsonArray.getJSONObject(i);
                // getString throws if an entry lacks parent_type, id or name; the exception ends
                // the loop and propagates to the click handler.
                if (iObject.getString("parent_type").equalsIgnoreCase(type)) {
                    itemIdsArrayList.add(iObject.getString("id"));
                    itemNamesArrayList.add(iObject.getString("name"));
                    itemParentArrayList.add(iObject.getString("parent_type"));
                }
            }
        } else {
            // With no loaded types, the names field is replaced by a fresh empty list, so the
            // dialog opens with no entries.
            itemNamesArrayList = new ArrayList<>();
        }
        return itemNamesArrayList;
    }
}
