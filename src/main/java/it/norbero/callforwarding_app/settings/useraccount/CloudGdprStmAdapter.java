/*
 * RecyclerView adapter that lists cloud GDPR statements. Each row shows a mandatory marker, a
 * title, optional content, an optional read link and an accept/decline radio pair.
 * onBindViewHolder hands the statement at the position to the holder, which fills the views and
 * writes the user's choice back into that same model object, as 1 for accepted or -1 for declined.
 * The list is held by reference, so the caller sees the choices on the objects it passed in, and
 * getItemCount follows the list's size.
 */
package it.norbero.callforwarding_app.settings.useraccount;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.models.UCFCloudGdprStm;

import java.util.List;

public class CloudGdprStmAdapter extends RecyclerView.Adapter<CloudGdprStmAdapter.CloudGdprStmHolder> {

    private List<UCFCloudGdprStm> cloudGdprStms;
    /**
     * Used by bindCloudGdprStm to look up the localized link text.
     */
    private Context context;

    class CloudGdprStmHolder extends RecyclerView.ViewHolder {

        TextView tvMandatory;
        TextView tvTitle;
        TextView tvContent;
        TextView tvRead;
        RadioGroup radioGroup;
        RadioButton rbAccept;
        RadioButton rbDecline;

        public CloudGdprStmHolder(Context context, View itemView) {
            super(itemView);

            tvMandatory = (TextView) itemView.findViewById(R.id.tv_mandatory);
            tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
            tvContent = (TextView) itemView.findViewById(R.id.tv_content);
            tvRead = (TextView) itemView.findViewById(R.id.tv_read);
            radioGroup = (RadioGroup) itemView.findViewById(R.id.rg_acceptance);
            rbAccept = (RadioButton) itemView.findViewById(R.id.rb_accept);
            rbDecline = (RadioButton) itemView.findViewById(R.id.rb_decline);
        }

        public void bindCloudGdprStm(final UCFCloudGdprStm cloudGdprStm) {
            tvMandatory.setVisibility(cloudGdprStm.isMandatory() ? View.VISIBLE : View.GONE);
            tvTitle.setText(cloudGdprStm.getTitle());

            if (cloudGdprStm.hasContent()) {
                tvContent.setVisibility(View.VISIBLE);
                tvContent.setText(cloudGdprStm.getContent());
            } else {
                tvContent.setVisibility(View.GONE);
            }

            if (cloudGdprStm.hasUrl()) {
                tvRead.setVisibility(View.VISIBLE);
                // The URL is placed inside an anchor tag and parsed as HTML, and
                // LinkMovementMethod is what makes that link clickable inside the TextView.
                tvRead.setText(Html.fromHtml("<a href=\"" + cloudGdprStm.getUrl() + "\">" +
                        context.getString(R.string.read) + "</a>"));
                tvRead.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                tvRead.setVisibility(View.GONE);
            }

            // Holders are reused for other rows, so the check left by the previous row is cleared
            // first; any value other than 1 or -1 leaves both buttons unchecked.
            radioGroup.clearCheck();

            if (cloudGdprStm.getAccepted() == 1) {
                rbAccept.setChecked(true);
            }

            // The listeners are replaced on every bind so that they capture the current statement.
            // Each writes only when its own button is checked and the other is not, so tapping
            // decline, for example, stores -1 on this row's statement.
            rbAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (rbAccept.isChecked() && !rbDecline.isChecked()) {
                        cloudGdprStm.setAccepted(1);
                    }
                }
            });


            if (cloudGdprStm.getAccepted() == -1) {
                rbDecline.setChecked(true);
            }

            rbDecline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!rbAccept.isChecked() && rbDecline.isChecked()) {
                        cloudGdprStm.setAccepted(-1);
                    }
                }
            });



        }
    }

    public CloudGdprStmAdapter(List<UCFCloudGdprStm> cloudGdprStms, Context context) {
        this.cloudGdprStms = cloudGdprStms;
        this.context = context;
    }

    @Override
    public CloudGdprStmHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cloud_gdpr_stm_adapter, parent, false);
        return new CloudGdprStmHolder(context, itemView);
    }

    @Override
    public void onBindViewHolder(CloudGdprStmHolder cloudGdprStmHolder, int pos) {
        UCFCloudGdprStm cloudGdprStm = cloudGdprStms.get(pos);
        cloudGdprStmHolder.bindCloudGdprStm(cloudGdprStm);
    }

    @Override
    public int getItemCount() {
        return cloudGdprStms.size();
    }
}
