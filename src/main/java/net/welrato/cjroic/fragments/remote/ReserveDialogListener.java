/*
 * Sets up the reservation request dialog and submits it. When the dialog view exists, it limits
 * and prefills the inputs, resets the fragment's date and time lists, fills the inquiry-type
 * spinner, and starts the date request whose callback chains into time-slot loading. The submit
 * button checks the inputs and the chosen spinner positions against those lists, then posts the
 * encoded form, and SaveCallback closes the dialog afterwards. The dialog tag passed in is the
 * handle used to dismiss it.
 */
package net.welrato.cjroic.fragments.remote;

import android.app.Dialog;
import android.text.InputFilter;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import app.ui.dialog.MessageDialogs;
import app.network.ParamBuilder;
import app.network.RequestTask;
import app.util.DeviceUtils;
import app.util.TextMeasureUtils;

import java.util.ArrayList;

import net.welrato.cjroic.R;
import net.welrato.cjroic.application.MyApplication;
import net.welrato.cjroic.custom.DialogDragHelper;
import net.welrato.cjroic.custom.DialogUtils;
import net.welrato.cjroic.consult.request.ConsultRequestType;
import net.welrato.cjroic.util.Decryptor;

class ReserveDialogListener implements DialogUtils.DialogListener {
    final ReserveRemoteFragment fragment;

    ReserveDialogListener(ReserveRemoteFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public void onViewCreated(Dialog view, final String dialogTag) {
        final EditText editText3 = view.findViewById(R.id.editText3);
        final EditText editText1 = view.findViewById(R.id.editText1);
        final EditText editText2 = view.findViewById(R.id.editText2);
        editText2.setText(MyApplication.getPhoneNumber(fragment.getParentActivity()));	// 전화번호에 휴대전화번호 자동 입력

        // Memo is capped at 200 characters and the name at 20, and both also pass through the
        // fragment's character filter; the prefilled phone field has neither.
        editText3.setFilters(new InputFilter[]{fragment.textFilter, new InputFilter.LengthFilter(200)});
        editText1.setFilters(new InputFilter[]{fragment.textFilter, new InputFilter.LengthFilter(20)});

        // New lists for each dialog, so the entries added by the callbacks start at index 0 and
        // line up with the spinner positions.
        fragment.mArrayReserveDate  = new ArrayList<>();
        fragment.mArrayReserveTime  = new ArrayList<>();

        view.setCancelable(false);//바깥부분 클릭하여도 종료되는 것을 막기위해

        //날짜, 시간 , 문의타입
        final Spinner spinner1      = view.findViewById(R.id.spinner1);
        final Spinner spinner2      = view.findViewById(R.id.spinner2);
        final Spinner spinner3      = view.findViewById(R.id.spinner3);

        // Positions in this spinner index ConsultRequestType.REQUEST_VALUE when submitting, so the
        // two arrays have to stay parallel.
        ArrayAdapter<String> adapterSpinner = new ArrayAdapter<>(fragment.getParentActivity(), R.layout.item_sp_default, ConsultRequestType.REQUEST);
        spinner3.setAdapter(adapterSpinner);
        spinner3.setOnItemSelectedListener(new SpinnerValue3Listener(this));

        new RequestTask("GET", "https://service.example/api/Apps/getReserveHopeYMD?due=7", "", new ReserveDateCallback(this, spinner1, spinner2, dialogTag)).execute();

        view.findViewById(R.id.btn_close).setOnClickListener(v -> {
            onCloseClick(editText3, dialogTag, v);
        });

        view.findViewById(R.id.btn_1).setOnClickListener(v -> {
            onSubmitClick(editText2, editText1, editText3, dialogTag, v);
        });
        DialogDragHelper.makeDraggable(view.findViewById(R.id.layout_root), view.findViewById(R.id.layout_title), view);
    }

    private void onCloseClick(EditText editText3, final String dialogTag, View v) {
        DeviceUtils.clearEditText(fragment.getParentActivity(), editText3);
        DialogUtils.dismissByTag(fragment.getParentActivity(), dialogTag);
    }

    private void onSubmitClick(EditText editText2, EditText editText1, EditText editText3, final String dialogTag, View v) {
        fragment.setSubtitle("141");
        String strCtn = editText2.getText().toString();    //전화번호
        String strName = editText1.getText().toString();   //성함
        String strMemo = editText3.getText().toString();     //내용

        // Checks run in the order name, phone (at least 5 characters), memo, spinner positions.
        // The first failure shows a message and returns, so nothing is sent.
        if (strName.length() < 1) {
            MessageDialogs.showGravityMessage(fragment.getParentActivity(), "성함을 입력하세요.", 19);
            return;
        }

        if (strCtn.length() < 5) {
            MessageDialogs.showGravityMessage(fragment.getParentActivity(), "연락처를 입력하세요.", 19);
            return;
        }

        if (strMemo.length() < 1) {
            MessageDialogs.showGravityMessage(fragment.getParentActivity(), "상세 문의내용을 입력하세요.", 19);
            return;
        }

        // A position of -1, which loadTimeSlots sets when a list came back empty, fails here, as
        // does one past the end of its list. For example, with 3 dates and no times,
        // mSpinnerValue2 is -1 and the request is refused.
        if (fragment.mSpinnerValue1 < 0 || fragment.mSpinnerValue2 < 0
                || fragment.mSpinnerValue1 >= fragment.mArrayReserveDate.size() || fragment.mSpinnerValue2 >= fragment.mArrayReserveTime.size()) {
            MessageDialogs.showGravityMessage(fragment.getParentActivity(), "예약가능한 시간이 아닙니다.", 19);
            return;
        }
        final ParamBuilder paramBuilder = new ParamBuilder();
        paramBuilder.add("pcno",		fragment.mStrPCNO);
        // Name, phone, memo and the device identifiers are sent encoded through
        // Decryptor.ParamEncoder, while the date and time go as their raw value strings.
        paramBuilder.add("usr_nm",     TextMeasureUtils.isNotEmpty(strName)? Decryptor.ParamEncoder.encode(strName):"");
        paramBuilder.add("p_date", 	fragment.mArrayReserveDate.get(fragment.mSpinnerValue1)[1]);
        paramBuilder.add("p_time", 	fragment.mArrayReserveTime.get(fragment.mSpinnerValue2)[1]);
        paramBuilder.add("rec_kind", 	ConsultRequestType.REQUEST_VALUE[fragment.mSpinnerValue3]);
        paramBuilder.add("ctn",     TextMeasureUtils.isNotEmpty(strCtn)? Decryptor.ParamEncoder.encode(strCtn):"");
        paramBuilder.add("memo",     TextMeasureUtils.isNotEmpty(strMemo)? Decryptor.ParamEncoder.encode(strMemo):"");
        paramBuilder.add("join_way",    "A");
        paramBuilder.add("serial", Decryptor.ParamEncoder.encode(DeviceUtils.getSerial()));
        paramBuilder.add("android_id", Decryptor.ParamEncoder.encode(MyApplication.getAndroidId(fragment.getContext())));
        paramBuilder.logParams();
        // SaveCallback gets the memo field and the dialog tag so it can clear the field and close
        // the dialog once the response arrives.
        new RequestTask("POST", "https://service.example/api/Apps/saveReserveRegist", paramBuilder.getQuery(), new SaveCallback(this, editText3, dialogTag)).execute();
        fragment.setTitle2("141");
    }

    @Override public void onViewDestroyed(Dialog view, final String dialogTag) {

    }
}
