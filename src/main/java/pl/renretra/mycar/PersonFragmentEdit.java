/*
 * Shows a form for one person's first and last name, phone and RFID number, plus an avatar, and
 * sends add, modify, delete and photo requests through DataRequest with this fragment as the
 * callback. SetContent fills the fields from mPerson and derives ImgState from HavePhoto.
 * SetAvatar, the delete badge and onResume change or redraw the picture through UpdateImage.
 * Saving copies the fields into mPerson and sends AddPerson or ModPerson; DataRequestResult may
 * then send a SetPersonPhoto request before leaving the screen. mPerson must be set through the
 * constructor taking a Person before the view is created, since SetContent reads it without a null
 * check.
 */
package pl.renretra.mycar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import pl.renretra.mycar.cache_communication.DataRequest;
import pl.renretra.mycar.cache_communication.IDataRequestResult;
import pl.renretra.mycar.help.Msg;
import pl.renretra.mycar.objects.AddPerson;
import pl.renretra.mycar.objects.DelPerson;
import pl.renretra.mycar.objects.ModPerson;
import pl.renretra.mycar.objects.Person;
import pl.renretra.mycar.objects.SetPersonPhoto;
import pl.renretra.mycar.objects.SetPersonPhotoReq;

/**
 * Edits or adds one person and their photo. mPerson, the image state and Avatar are static, so
 * every instance shares them and survives re-creation through the no-arg constructor.
 */
public class PersonFragmentEdit extends Fragment implements View.OnClickListener, IDataRequestResult {
    /**
     * NoImage shows no picture, PersonImage shows the stored photo of mPerson, and NewImage shows
     * the bitmap handed to SetAvatar. The same value decides whether a photo request follows a
     * successful save.
     */
    public enum ImageState {
        NoImage, PersonImage, NewImage
    }

    /**
     * Overwritten from mPerson.HavePhoto in SetContent on every onCreateView, and set to NewImage
     * by SetAvatar or to NoImage by the delete badge.
     */
    private static ImageState ImgState;

    private TextView title, btn_save, btn_cancel;
    private EditText EditFName, EditLName, EditMac, EditPhone;
    private ImageView avatar_image;

    private static Person mPerson;
    public static Bitmap Avatar;

    public PersonFragmentEdit() {
    }

    /**
     * Assigns the static field, so this replaces the person for every instance, including ones
     * created later with the no-arg constructor.
     */
    public PersonFragmentEdit(Person person) {
        mPerson = person;
    }

    /**
     * Static, so it can be called without a fragment reference; the new bitmap only appears at the
     * next UpdateContent, for example from onResume.
     */
    public static void SetAvatar(Bitmap avatar) {
        Avatar = avatar;
        ImgState = ImageState.NewImage;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentLayout = inflater.inflate(R.layout.person_fragment_edit, container, false);
        SetContent(fragmentLayout);
        return fragmentLayout;
    }

    @Override
    public void onClick(View v) {
        // Handles the four views that SetContent registers this fragment on; any other id is
        // ignored.
        switch (v.getId()) {
            case R.id.btn_save:
                BtnSaveClick();
                break;
            case R.id.btn_cancel:
                BtnCancelClick();
                break;
            case R.id.avatar_image:
                AvatarClick();
                break;
            case R.id.delete_avatar_badge:
                DiagnosticActivity.Klik("3303");
                DeleteAvatarClick();
                break;
            default:
                break;
        }
    }

    /**
     * Only changes local state after confirmation; nothing is sent until save, where HavePhoto
     * becomes false and a ModPerson success sends the now null Avatar.
     */
    private void DeleteAvatarClick() {
        Msg.ShowYesNoAlert(getActivity(), R.string.message_person_photo_delete_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (Avatar != null) {
                    Avatar = null;
                }
                ImgState = ImageState.NoImage;
                UpdateContent(getView());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the picture each time the fragment resumes, which picks up a bitmap set through
        // SetAvatar while another screen was shown.
        UpdateContent(getView());
    }

    private void SetContent(View fragmentLayout) {
        title = (TextView) fragmentLayout.findViewById(R.id.title_add_person);
        btn_save = (TextView) fragmentLayout.findViewById(R.id.btn_save);
        btn_cancel = (TextView) fragmentLayout.findViewById(R.id.btn_cancel);
        avatar_image = (ImageView) fragmentLayout.findViewById(R.id.avatar_image);

        // An ID of zero or less marks a person not yet stored; only then do the title and buttons
        // switch to the add texts, otherwise the layout defaults stay.
        if (mPerson.ID <= 0) {//add new
            title.setText(R.string.text_add_person);
            btn_save.setText(R.string.text_add);
            btn_cancel.setText(R.string.text_cancel);
        }

        EditFName = (EditText) fragmentLayout.findViewById(R.id.edittext_person_fname);
        if (mPerson.FirstName != null)
            EditFName.setText(mPerson.FirstName);

        EditLName = (EditText) fragmentLayout.findViewById(R.id.edittext_person_lname);
        if (mPerson.LastName != null)
            EditLName.setText(mPerson.LastName);

        EditPhone = (EditText) fragmentLayout.findViewById(R.id.edittext_person_phone);
        if (mPerson.PhoneNumber != null)
            EditPhone.setText(mPerson.PhoneNumber);

        EditMac = (EditText) fragmentLayout.findViewById(R.id.edittext_person_mac);
        // Zero means no RFID, matching BtnSaveClick, which stores 0 when the field is empty.
        if (mPerson.RFID > 0)
            EditMac.setText(String.valueOf(mPerson.RFID));

        avatar_image.setOnClickListener(this);
        View delete_avatar = fragmentLayout.findViewById(R.id.delete_avatar_badge);
        delete_avatar.setOnClickListener(this);
        btn_save.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);

        if (mPerson.HavePhoto)
            ImgState = ImageState.PersonImage;
        else
            ImgState = ImageState.NoImage;
    }

    /**
     * Only the image is refreshed; UpdateImage finds its views through getView, so this needs the
     * view to exist.
     */
    private void UpdateContent(View fragmentLayout) {
        UpdateImage();
    }

    private void AvatarClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The order of these items must match the which indices 0 and 1 handled below.
        String[] photoSources = {getString(R.string.text_take_photo), getString(R.string.text_choose_from_gallery)};
        builder.setItems(photoSources, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0://take photo
                        DiagnosticActivity.Klik("3301");
                        ((MainActivity) getActivity()).TakePhoto();
                        break;
                    case 1://gallery
                        DiagnosticActivity.Klik("3302");
                        ((MainActivity) getActivity()).getPictureFromGallery();
                        break;
                    default:
                        break;
                }
            }
        });
        builder.create();
        builder.show();
    }

    private void BtnSaveClick() {
        // Only exactly empty names are rejected; a name of spaces passes.
        if (EditFName.getText().toString().equals("") || EditLName.getText().toString().equals("")) {
            Msg.ShowSimpleAlert(getActivity(), R.string.message_person_data_fail);
            return;
        }
        mPerson.FirstName = EditFName.getText().toString();
        mPerson.LastName = EditLName.getText().toString();
        // Text that is not a number, or is outside the long range, shows an alert and sends
        // nothing. The names are already copied into mPerson at that point.
        if (!EditMac.getText().toString().equals(""))
            try {
                mPerson.RFID = Long.parseLong((EditMac.getText().toString()));
            } catch (NumberFormatException nfe) {
                Msg.ShowSimpleAlert(getActivity(), R.string.message_person_rfid_fail);
                return;
            }
        else
            mPerson.RFID = 0;
        // Stored even when empty, unlike RFID, which becomes 0.
        mPerson.PhoneNumber = EditPhone.getText().toString();
        // The photo is sent after the person; the cached person must know it has one (or none now).
        mPerson.HavePhoto = ImgState != ImageState.NoImage;
        // Both branches send with this fragment as callback, so the outcome arrives in
        // DataRequestResult.
        if (mPerson.ID <= 0) {//add new
            DiagnosticActivity.Klik("3306");
            AddNewPerson(mPerson);
        } else {//edit
            DiagnosticActivity.Klik("3304");
            EditPerson(mPerson);
        }
    }

    private void BtnCancelClick() {
        // For a new person cancel just drops the picked bitmap and shows the list. For a stored
        // person the same button asks to delete the person.
        if (mPerson.ID <= 0) {//no person added yet
            Avatar = null;
            ((MainActivity) getActivity()).ReplaceFragment(new FragmentPersonList(), false, true);
        } else {
            Msg.ShowYesNoAlert(getActivity(), R.string.message_person_delete_confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (mPerson.ID > 0) {//delete person
                        DiagnosticActivity.Klik("3305");
                        DeletePerson(mPerson);
                    } else {//not reachable, the alert is shown only for an existing person
                        DiagnosticActivity.Klik("3307");
                        Avatar = null;
                        ((MainActivity) getActivity()).ReplaceFragment(new FragmentPersonList(), false, true);
                    }
                }
            });
        }
    }


    private void AddNewPerson(Person person) {
        DataRequest.AddPerson(person, this);
    }

    private void EditPerson(Person person) {
        DataRequest.ModPerson(person, this);
    }

    /**
     * Only the ID is sent; the other fields of the person are not used.
     */
    private void DeletePerson(Person person) {
        DataRequest.DelPerson(person.ID, this);
    }

    /**
     * Builds the same request as SetPhoto but with a null Photo.
     */
    private void DeletePhoto(Person person) {
        SetPersonPhotoReq setPersonPhotoReq = new SetPersonPhotoReq();
        setPersonPhotoReq.Photo = null;
        setPersonPhotoReq.IdPerson = person.ID;
        DataRequest.SetPersonPhoto(setPersonPhotoReq, this);
    }

    private void SetPhoto(Person person, Bitmap b) {
        SetPersonPhotoReq setPersonPhotoReq = new SetPersonPhotoReq();
        setPersonPhotoReq.Photo = b;
        setPersonPhotoReq.IdPerson = person.ID;
        DataRequest.SetPersonPhoto(setPersonPhotoReq, this);
    }

    @Override
    public void DataRequestResult(DataRequest request) {
        // An error state or a missing result shows a retry alert and stops, so the cases below
        // only run with a non-null result.
        if (request.GetState() == DataRequest.RequestState.Error || request.GetResult() == null) {
            Msg.ShowTryAgainAlert(getActivity(), R.string.message_general_no_connection, null);
            return;
        }
        switch (request.GetType()) {
            case AddPerson:
                AddPerson addPersonResult = (AddPerson) request.GetResult();
                if (addPersonResult != null) {
                    // After a successful add, a photo request follows only for NewImage. A stored
                    // photo cannot exist yet, so any other state returns straight away.
                    if (addPersonResult.ResultCode == AddPerson.AddPersonResultCode.OK) {
                        FragmentPersonList.AnyChanges = true;
                        if (ImgState == ImageState.NewImage) {
                            SetPhoto(mPerson, Avatar);
                        } else {
                            getActivity().onBackPressed();
                        }
                    } else {
                        Msg.ShowSimpleAlert(getActivity(), addPersonResult.ResultCode.GetMessage());
                    }
                }
                break;
            case ModPerson:
                ModPerson modPersonResult = (ModPerson) request.GetResult();
                if (modPersonResult.ResultCode == ModPerson.ModPersonResultCode.OK) {
                    FragmentPersonList.AnyChanges = true;
                    // With PersonImage the photo is unchanged, so the screen closes. Otherwise
                    // Avatar is sent. For example, after the delete badge ImgState is NoImage and
                    // Avatar is null, so a null photo is sent.
                    if (ImgState == ImageState.PersonImage) {
                        getActivity().onBackPressed();
                    } else {
                        SetPhoto(mPerson, Avatar);
                    }
                } else {
                    Msg.ShowSimpleAlert(getActivity(), modPersonResult.ResultCode.GetMessage());
                }
                break;
            case DelPerson:
                DelPerson delPersonResult = (DelPerson) request.GetResult();
                if (delPersonResult.ResultCode == DelPerson.DelPersonResultCode.OK) {
                    // Clears the shared bitmap before showing a fresh person list.
                    Avatar = null;
                    FragmentPersonList.AnyChanges = false;
                    ((MainActivity) getActivity()).ReplaceFragment(new FragmentPersonList(), false, true);
                } else {
                    Msg.ShowSimpleAlert(getActivity(), delPersonResult.ResultCode.GetMessage());
                }
                break;
            case SetPersonPhoto:
                SetPersonPhoto setPhotoResult = (SetPersonPhoto) request.GetResult();
                // A stored photo ends the flow in the same way as a delete, by replacing this
                // screen with a new person list.
                if (setPhotoResult.ResultCode == SetPersonPhoto.SetPersonPhotoResultCode.OK) {
                    FragmentPersonList.AnyChanges = false;
                    ((MainActivity) getActivity()).ReplaceFragment(new FragmentPersonList(), false, true);
                } else {
                    Msg.ShowSimpleAlert(getActivity(), setPhotoResult.ResultCode.GetMessage());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public Activity GetActivity() {
        return getActivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static bitmap so that a picture picked here does not carry over to the next
        // edit screen.
        Avatar = null;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Draws according to ImgState. The delete badge is visible whenever a picture is shown, and
     * the add text only when none is.
     */
    private void UpdateImage() {
        ImageView avatar_image = (ImageView) getView().findViewById(R.id.avatar_image);
        View delete_avatar = getView().findViewById(R.id.delete_avatar_badge);
        View add_text = getView().findViewById(R.id.add_text);
        switch (ImgState) {
            case NoImage:
                avatar_image.setImageResource(R.color.background);
                delete_avatar.setVisibility(View.GONE);
                add_text.setVisibility(View.VISIBLE);
                break;
            case PersonImage:
                // Decoded by mPerson.GetPicture each time the image is redrawn.
                avatar_image.setImageBitmap(mPerson.GetPicture());
                delete_avatar.setVisibility(View.VISIBLE);
                add_text.setVisibility(View.GONE);
                break;
            case NewImage:
                avatar_image.setImageBitmap(Avatar);
                delete_avatar.setVisibility(View.VISIBLE);
                add_text.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }
}
