/*
 * Binds the activity_pairing layout: a ScrollView root plus nine child views, held as typed public
 * fields. Both inflate overloads build the view tree and pass it to bind. bind can also wrap a
 * view the caller already has. bind looks up the children one after another in a fixed order and
 * stops at the first one that is absent. It then throws NullPointerException naming that ID, so a
 * binding is returned only when all nine were found.
 */
package com.landano.thinflowhub.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.landano.thinflowhub.R;

/**
 * The constructor is private and is called only from bind, after every lookup has succeeded. So
 * every field of an existing instance holds a real view.
 */
public final class ActivityPairingBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialCardView btnRolePainel;

  @NonNull
  public final MaterialCardView btnRoleTotem;

  @NonNull
  public final MaterialButton btnVoltarSelecao;

  @NonNull
  public final LinearLayout llPinDisplay;

  @NonNull
  public final GridLayout llRoleSelection;

  @NonNull
  public final ProgressBar pbPairingLoading;

  @NonNull
  public final TextView tvPairingPin;

  @NonNull
  public final TextView tvPairingStatus;

  @NonNull
  public final TextView tvSelectedRoleLabel;

  /**
   * Arguments are positional. Swapping the two MaterialCardViews or any of the three TextViews in
   * the call from bind would still compile, but would bind the wrong views.
   */
  private ActivityPairingBinding(@NonNull ScrollView rootView,
      @NonNull MaterialCardView btnRolePainel, @NonNull MaterialCardView btnRoleTotem,
      @NonNull MaterialButton btnVoltarSelecao, @NonNull LinearLayout llPinDisplay,
      @NonNull GridLayout llRoleSelection, @NonNull ProgressBar pbPairingLoading,
      @NonNull TextView tvPairingPin, @NonNull TextView tvPairingStatus,
      @NonNull TextView tvSelectedRoleLabel) {
    this.rootView = rootView;
    this.btnRolePainel = btnRolePainel;
    this.btnRoleTotem = btnRoleTotem;
    this.btnVoltarSelecao = btnVoltarSelecao;
    this.llPinDisplay = llPinDisplay;
    this.llRoleSelection = llRoleSelection;
    this.pbPairingLoading = pbPairingLoading;
    this.tvPairingPin = tvPairingPin;
    this.tvPairingStatus = tvPairingStatus;
    this.tvSelectedRoleLabel = tvSelectedRoleLabel;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPairingBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no container to build layout params from. The root's
    // layout_ attributes are not resolved until the caller adds the view somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPairingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is still passed so that layout params come from it, while attaching is left to
    // the next step. If attachToParent is true with a null parent, addView throws.
    View root = inflater.inflate(R.layout.activity_pairing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPairingBinding bind(@NonNull View rootView) {
    // id always holds the ID of the latest lookup, so after a break it names exactly the view that
    // was missing.
    int id;
    missingId: {
      // Example: if btn_role_painel is found but btn_role_totem is not, id is set to
      // btn_role_totem and the block breaks. The message then names btn_role_totem, and no later
      // IDs are checked.
      id = R.id.btn_role_painel;
      MaterialCardView btnRolePainel = ViewBindings.findChildViewById(rootView, id);
      if (btnRolePainel == null) {
        break missingId;
      }

      id = R.id.btn_role_totem;
      MaterialCardView btnRoleTotem = ViewBindings.findChildViewById(rootView, id);
      if (btnRoleTotem == null) {
        break missingId;
      }

      id = R.id.btn_voltar_selecao;
      MaterialButton btnVoltarSelecao = ViewBindings.findChildViewById(rootView, id);
      if (btnVoltarSelecao == null) {
        break missingId;
      }

      id = R.id.ll_pin_display;
      LinearLayout llPinDisplay = ViewBindings.findChildViewById(rootView, id);
      if (llPinDisplay == null) {
        break missingId;
      }

      id = R.id.ll_role_selection;
      GridLayout llRoleSelection = ViewBindings.findChildViewById(rootView, id);
      if (llRoleSelection == null) {
        break missingId;
      }

      id = R.id.pb_pairing_loading;
      ProgressBar pbPairingLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbPairingLoading == null) {
        break missingId;
      }

      id = R.id.tv_pairing_pin;
      TextView tvPairingPin = ViewBindings.findChildViewById(rootView, id);
      if (tvPairingPin == null) {
        break missingId;
      }

      id = R.id.tv_pairing_status;
      TextView tvPairingStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvPairingStatus == null) {
        break missingId;
      }

      id = R.id.tv_selected_role_label;
      TextView tvSelectedRoleLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvSelectedRoleLabel == null) {
        break missingId;
      }

      // The root is cast without a check. A root that is not a ScrollView throws
      // ClassCastException here instead of the missing-view exception.
      return new ActivityPairingBinding((ScrollView) rootView, btnRolePainel, btnRoleTotem,
          btnVoltarSelecao, llPinDisplay, llRoleSelection, pbPairingLoading, tvPairingPin,
          tvPairingStatus, tvSelectedRoleLabel);
    }
    // getResourceName gives the full package:type/entry form, which makes the missing view easy to
    // find in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
