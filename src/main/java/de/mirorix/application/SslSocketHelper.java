package de.mirorix.application;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.mirorix.alpregio.AmmergauerAlpen.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Helper class providing an SSLSocketFactory that trusts the certificates of the device keystore
 * as well as a certificate bundled with the app.<br>
 */


public class SslSocketHelper {

  //  ##############
  //  # class vars
  //  ##############

  private static SSLSocketFactory sslSocketFactory = null;

  /**
   * Only API 17 HTTPS connections get the custom factory; every other connection keeps the
   * platform default untouched.
   */
  public static void configureSsl(Context context, URLConnection urlConnection) {
    if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) && (urlConnection instanceof HttpsURLConnection)) {
      HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) urlConnection;

      // If we have a valid custom SocketFactory, configure the HttpsURLConnection with that
      SSLSocketFactory socketFactory = getSocketFactory2(context);
      // A null factory means setup failed, so the connection keeps its default factory instead of
      // being given null.
      if (socketFactory != null) {
        httpsUrlConnection.setSSLSocketFactory(socketFactory);
      }
    }
  }

  // ###################
  // # private methods
  // ###################

  /**
   * Returns this Helper's instance of a custom-built SSLSocketFactory.
   */
  private static SSLSocketFactory getSocketFactory2(Context context) {
    // The factory is built once and shared; a failed build leaves it null, so the next call tries
    // again.
    if (sslSocketFactory == null) {
      try {
        KeyStore trusted = loadCertificateStore(context);
        // A null store means the bundled certificate could not be loaded, so the device default
        // context is used instead.
        if (trusted != null) {
          // The context trusts whatever the combined manager accepts: device CAs first, then the
          // bundled one.
          SSLContext sslContext = SSLContext.getInstance("TLS");
          sslContext
              .init(null, new TrustManager[]{new SslSocketHelper.CombinedTrustManager(trusted)},
                  null);
          sslSocketFactory = sslContext.getSocketFactory();
        } else {
          // We can't create our own keystore, so we use the device standard
          sslSocketFactory = SSLContext.getDefault().getSocketFactory();
        }
      } catch (Exception e) {
        // Any failure here is only logged; the caller receives null and must handle it.
        e.printStackTrace();
      }
    }

    return sslSocketFactory;
  }

  /**
   * Loads all relevant certificates from our resource directory.
   */
  private static KeyStore loadCertificateStore(Context context) {
    // Stays null when any step below throws, which tells the caller to fall back to the device
    // default.
    KeyStore keyStore1 = null;
    try {
      Certificate ca;
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      // The stream is read once by generateCertificate and is not closed here.
      InputStream inputStream = openCaInputStream(context);
      ca = cf.generateCertificate(inputStream);

      // Create a KeyStore containing our trusted CAs
      String keyStoreType = KeyStore.getDefaultType();
      keyStore1 = KeyStore.getInstance(keyStoreType);
      // Loading with null creates an empty store, which is required before entries can be added.
      keyStore1.load(null, null);
      // Only one entry, under the alias "ca", so the local manager trusts just this certificate.
      keyStore1.setCertificateEntry("ca", ca);
    } catch (CertificateException e) {
      e.printStackTrace();
    } catch (KeyStoreException e) {
      e.printStackTrace();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }

    return keyStore1;
  }

  /**
   * Opens the certificate bundled as a raw resource; the caller consumes the stream.
   */
  private static InputStream openCaInputStream(Context context) {
    InputStream inputStream = null;

    inputStream = context.getResources().openRawResource(R.raw.oa);

    return inputStream;
  }

  /**
   * A merged TrustManager combining local and device keystore.
   */
  private static class CombinedTrustManager implements X509TrustManager {
    private X509TrustManager localTrustManager;
    private X509TrustManager defaultTrustManager;
    private X509Certificate[] acceptedIssuers;

    public CombinedTrustManager(KeyStore localKeyStore) {
      try {
        TrustManagerFactory defaultTrustFactory = TrustManagerFactory
            .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Passing null makes the factory use the platform's default CA store.
        defaultTrustFactory.init((KeyStore) null); // use default keystore
        defaultTrustManager = findX509Manager(defaultTrustFactory);

        // Both managers must exist, since the check methods call them without null tests.
        if (defaultTrustManager == null) {
          throw new IllegalStateException("Couldn't find X509TrustManager(default)");
        }

        TrustManagerFactory localTrustFactory = TrustManagerFactory
            .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        localTrustFactory.init(localKeyStore);
        localTrustManager = findX509Manager(localTrustFactory);

        if (localTrustManager == null) {
          throw new IllegalStateException("Couldn't find X509TrustManager(local)");
        }

        // The advertised issuers are device issuers followed by local ones; for example 150 device
        // and 1 local gives an array of 151.
        X509Certificate[] defaultIssuers = defaultTrustManager.getAcceptedIssuers();
        X509Certificate[] localIssuers = localTrustManager.getAcceptedIssuers();
        X509Certificate[] combinedIssuers = new X509Certificate[defaultIssuers.length
            + localIssuers.length];
        System.arraycopy(defaultIssuers, 0, combinedIssuers, 0, defaultIssuers.length);
        System.arraycopy(localIssuers, 0, combinedIssuers, defaultIssuers.length, localIssuers.length);
        acceptedIssuers = combinedIssuers;
      } catch (GeneralSecurityException e) {
        // Security setup errors are rethrown unchecked, so construction never yields a half-built
        // manager.
        throw new RuntimeException(e);
      }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      try {
        // Try to accept with default keystore
        defaultTrustManager.checkClientTrusted(chain, authType);
      } catch (CertificateException e) {
        // If that didn't work, try to accept with our local keystore
        Log.d(getClass().getName(), "checkClientTrusted failed...using local keystore");
        // A failure here propagates, so the chain is rejected only when both keystores reject it.
        localTrustManager.checkClientTrusted(chain, authType);
      }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      try {
        // Try to accept with default keystore
        defaultTrustManager.checkServerTrusted(chain, authType);
      } catch (CertificateException e) {
        // If that didn't work, try to accept with our local keystore
        Log.d(getClass().getName(), "checkServerTrusted failed...using local keystore");
        // A failure here propagates, so the chain is rejected only when both keystores reject it.
        localTrustManager.checkServerTrusted(chain, authType);
      }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return acceptedIssuers;
    }

    /**
     * Returns the first X509 manager the factory offers, or null when there is none.
     */
    private X509TrustManager findX509Manager(TrustManagerFactory factory) {
      X509TrustManager x509Manager = null;

      for (TrustManager trustManager : factory.getTrustManagers()) {
        if (trustManager instanceof X509TrustManager) {
          x509Manager = (X509TrustManager) trustManager;
          break;
        }
      }

      return x509Manager;
    }

  }

  /**
   * On API 17 this client loads HTTPS pages itself so they use the custom SSL setup; otherwise it
   * returns null and the WebView loads normally.
   */
  public static class LocalAssetWebViewClient extends WebViewClient {

    private Context appContext = null;
    public LocalAssetWebViewClient(Context context) {
      this.appContext = context;
    }

    /**
     * Older callback, invoked before Lollipop; both variants share fetchResponse.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return fetchResponse(url);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
      return fetchResponse(request.getUrl().toString());
    }

    /**
     * Returns null whenever the request is not handled here or fails, which lets the WebView fall
     * back to its own loading.
     */
    private WebResourceResponse fetchResponse(String url) {
      WebResourceResponse response = null;

      // On Android 4.2 (Jelly Bean MR1, API 17), https URLs are fetched here so that the
      // connection uses the custom SSLSocketFactory.
      if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) && url.startsWith("https://")) {
        try {
          URL urlUrl = new URL(url);
          HttpURLConnection conn = null;
          try {
            conn = (HttpURLConnection) urlUrl.openConnection();
            // If we have a valid custom SocketFactory, configure the HttpsURLConnection with that
            configureSsl(this.appContext,conn);

            // Continue only if the response is OK (200)
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
              String mimetype = conn.getContentType();
              String encoding = conn.getContentEncoding();

              // Strip parameters such as the charset from the content type.
              if (mimetype != null && mimetype.contains(";")) {
                // For example "text/html; charset=UTF-8" becomes "text/html".
                mimetype = mimetype.substring(0, mimetype.indexOf(";"));
              }

              if (encoding == null) {
                // The encoding falls back to UTF-8 when the server gives none.
                encoding = "UTF-8";
              }

              try {
                // The WebView reads from the live stream, so the connection stays open after this
                // method returns.
                response = new WebResourceResponse(mimetype, encoding, conn.getInputStream());
              } catch (IOException e) {
                e.printStackTrace();

                // Make sure we close/deallocate the open connection on error.
                conn.disconnect();
              }
            }
          } catch (IOException e) {
            e.printStackTrace();
          }
        } catch (MalformedURLException e) {
          e.printStackTrace();
        }
      }

      return response;
    }

  }

}
