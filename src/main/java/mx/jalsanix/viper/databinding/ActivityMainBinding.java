/*
 * Inflates the activity_main layout and looks up its three child views once, keeping them in final
 * fields so callers reach the progress bar, Compose layer and WebView directly. Both inflate
 * overloads inflate without attaching, add the root to the parent only when asked, and then pass
 * the view to bind. bind checks the IDs in a fixed order and fails on the first one it cannot
 * find.
 */
package mx.jalsanix.viper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import mx.jalsanix.viper.R;

// Sirve para encontrar en el código cada pieza de la pantalla (barra, chat,
// capaNativa) sin tener que llamar a findViewById a mano.
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Private, and exposed only through getRoot, which returns it as a FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ProgressBar barra;

  @NonNull
  public final ComposeView capaNativa;

  @NonNull
  public final WebView chat;

  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull ProgressBar barra,
      @NonNull ComposeView capaNativa, @NonNull WebView chat) {
    this.rootView = rootView;
    this.barra = barra;
    this.capaNativa = capaNativa;
    this.chat = chat;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the layout's own root instead of the parent, which bind
    // can then cast.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Passing true requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out while id still holds the ID that failed, so the error names
    // it; if capaNativa is missing, id is R.id.capaNativa when the exception is thrown.
    missingId: {
      id = R.id.barra;
      ProgressBar barra = ViewBindings.findChildViewById(rootView, id);
      if (barra == null) {
        break missingId;
      }

      id = R.id.capaNativa;
      ComposeView capaNativa = ViewBindings.findChildViewById(rootView, id);
      if (capaNativa == null) {
        break missingId;
      }

      id = R.id.chat;
      WebView chat = ViewBindings.findChildViewById(rootView, id);
      if (chat == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a FrameLayout; any other root type throws
      // ClassCastException here.
      return new ActivityMainBinding((FrameLayout) rootView, barra, capaNativa, chat);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
