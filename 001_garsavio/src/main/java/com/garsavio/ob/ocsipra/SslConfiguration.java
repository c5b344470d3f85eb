package com.garsavio.ob.ocsipra;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Configuration for TLS transports.
 */
abstract class SslConfiguration
{
   public static final int LEVEL_NONE = 0;
   public static final int LEVEL_LOW = 1;
   public static final int LEVEL_MEDIUM = 2;
   public static final int LEVEL_HIGH = 3;

   /**
    * getClientAuth maps these codes back to names, and any other code reads back as "NEED".
    */
   public static final int CLIENT_AUTH_NONE = 0;
   public static final int CLIENT_AUTH_NEED = 1;
   public static final int CLIENT_AUTH_WANT = 2;

   public static final String DEFAULT_KEYSTORE_FILE = "sip-ra-ssl.keystore";
   public static final String DEFAULT_KEYSTORE_TYPE = "jks";
   public static final String DEFAULT_KEYSTORE_PASSWORD = "";

   public static final String DEFAULT_TRUSTSTORE_FILE = "sip-ra-ssl.truststore";
   public static final String DEFAULT_TRUSTSTORE_TYPE = "jks";
   public static final String DEFAULT_TRUSTSTORE_PASSWORD = "";

   public static final String DEFAULT_CRL_FILE = "";

   /**
    * 300 seconds is five minutes.
    */
   public static final int DEFAULT_FAILURE_RETRY_SECONDS = 300;

   public static final int DEFAULT_CRL_TIMEOUT_SECONDS = 60;

   /**
    * 86400 seconds is 24 hours.
    */
   public static final int DEFAULT_CRL_LIFETIME_SECONDS = 86400;

   public static final int DEFAULT_MAX_CONNECTIONS = 1;

   public static final String DEFAULT_CLIENT_AUTH = "NEED";

   /**
    * Creates a new instance with defaults.
    */
   public SslConfiguration()
   {
      // Every string setter calls trim(), so defaults go through the same normalisation as
      // supplied values.
      setKeystoreFile(DEFAULT_KEYSTORE_FILE);
      setKeystoreType(DEFAULT_KEYSTORE_TYPE);
      setKeystorePassword(DEFAULT_KEYSTORE_PASSWORD);

      setTruststoreFile(DEFAULT_TRUSTSTORE_FILE);
      setTruststoreType(DEFAULT_TRUSTSTORE_TYPE);
      setTruststorePassword(DEFAULT_TRUSTSTORE_PASSWORD);

      setCrlFile(DEFAULT_CRL_FILE);
      setFailureRetrySeconds(DEFAULT_FAILURE_RETRY_SECONDS);
      setCrlLifetimeSeconds(DEFAULT_CRL_LIFETIME_SECONDS);
      setCrlTimeoutSeconds(DEFAULT_CRL_TIMEOUT_SECONDS);

      setClientAuth(DEFAULT_CLIENT_AUTH);

      // An empty list rather than null, so getCipherSuites never returns null.
      cipherSuites = Collections.emptyList();
   }

   /**
    * Creates a new instance.
    *
    * @param keystoreFile       the keystore file.
    * @param keystoreType       the keystore type.
    * @param keystorePassword   the keystore password.
    * @param truststoreFile     the truststore file.
    * @param truststoreType     the truststore type.
    * @param truststorePassword the truststore password.
    * @param crlFile            the certificate revocation list file.
    * @param crlLifetimeSeconds the certificate revocation lifetime seconds.
    * @param failureRetrySeconds the failure retry interval in seconds.
    * @param crlTimeoutSeconds  the certificate revocation list cnnection timeout seconds.
    * @param clientAuth         the client authentication mode.
    * @param cipherSuites       the cipher suites, separated by whitespace or commas.
    */
   public SslConfiguration(String keystoreFile,
                           String keystoreType,
                           String keystorePassword,
                           String truststoreFile,
                           String truststoreType,
                           String truststorePassword,
                           String crlFile,
                           int crlLifetimeSeconds,
                           int failureRetrySeconds,
                           int crlTimeoutSeconds,
                           String clientAuth,
                           String cipherSuites)
   {
      // Every string argument except cipherSuites must be non-null. The setters call trim() and
      // setClientAuth calls equalsIgnoreCase, both of which throw NullPointerException on null.
      setKeystoreFile(keystoreFile);
      setKeystoreType(keystoreType);
      setKeystorePassword(keystorePassword);

      setTruststoreFile(truststoreFile);
      setTruststoreType(truststoreType);
      setTruststorePassword(truststorePassword);

      setCrlFile(crlFile);
      setCrlLifetimeSeconds(crlLifetimeSeconds);
      setFailureRetrySeconds(failureRetrySeconds);
      setCrlTimeoutSeconds(crlTimeoutSeconds);

      setClientAuth(clientAuth);

      // cipherSuites may be null or blank, which yields an empty list.
      this.cipherSuites = parseCipherSuites(cipherSuites);
   }

   /**
    * Create an SSL context for this configuration.
    *
    * @return the context.
    */
   public abstract SslContext createSslContext();

   /**
    * Sets the keystore file.
    *
    * @param keystoreFile the keystore file.
    */
   public void setKeystoreFile(String keystoreFile)
   {
      // Surrounding whitespace is removed, so " a.keystore " is stored as "a.keystore". The other
      // string setters trim the same way.
      this.keystoreFile = keystoreFile.trim();
   }

   /**
    * Returns the keystore file.
    *
    * @return the keystore file.
    */
   public String getKeystoreFile()
   {
      return keystoreFile;
   }

   /**
    * Sets the keystore type.
    *
    * @param keystoreType the keystore type.
    */
   public void setKeystoreType(String keystoreType)
   {
      this.keystoreType = keystoreType.trim();
   }

   /**
    * Returns the keystore type.
    *
    * @return the keystore type.
    */
   public String getKeystoreType()
   {
      return keystoreType;
   }

   /**
    * Sets the keystore password.
    *
    * @param keystorePassword the keystore password.
    */
   public void setKeystorePassword(String keystorePassword)
   {
      this.keystorePassword = keystorePassword.trim();
   }

   /**
    * Returns the keystore password.
    *
    * @return the keystore password.
    */
   public String getKeystorePassword()
   {
      return keystorePassword;
   }

   /**
    * Sets the truststore file.
    *
    * @param truststoreFile the truststore file.
    */
   public void setTruststoreFile(String truststoreFile)
   {
      this.truststoreFile = truststoreFile.trim();
   }

   /**
    * Returns the truststore file.
    *
    * @return the truststore file.
    */
   public String getTruststoreFile()
   {
      return truststoreFile;
   }

   /**
    * Sets the truststore type.
    *
    * @param truststoreType the truststore type.
    */
   public void setTruststoreType(String truststoreType)
   {
      this.truststoreType = truststoreType.trim();
   }

   /**
    * Returns the truststore type.
    *
    * @return the truststore type.
    */
   public String getTruststoreType()
   {
      return truststoreType;
   }

   /**
    * Sets the truststore password.
    *
    * @param truststorePassword the truststore password.
    */
   public void setTruststorePassword(String truststorePassword)
   {
      this.truststorePassword = truststorePassword.trim();
   }

   /**
    * Returns the truststore password.
    *
    * @return the truststore password.
    */
   public String getTruststorePassword()
   {
      return truststorePassword;
   }

   /**
    * Sets the certificate revocation list file.
    *
    * @param crlFile the certificate revocation list file.
    */
   public void setCrlFile(String crlFile)
   {
      this.crlFile = crlFile.trim();
   }

   /**
    * Returns the certificate revocation list file.
    *
    * @return the certificate revocation list file.
    */
   public String getCrlFile()
   {
      return crlFile;
   }

   /**
    * Sets the retry seconds.
    *
    * @param failureRetrySeconds the retry seconds.
    */
   public void setFailureRetrySeconds(int failureRetrySeconds)
   {
      // No range check is made here or in the other seconds setters, so zero or negative values
      // are stored as given.
      this.failureRetrySeconds = failureRetrySeconds;
   }

   /**
    * Returns the retry seconds.
    *
    * @return the retry seconds.
    */
   public int getFailureRetrySeconds()
   {
      return failureRetrySeconds;
   }

   /**
    * Sets the certificate revocation list connection timeout seconds.
    *
    * @param crlTimeoutSeconds the connection times in secodns.
    */
   public void setCrlTimeoutSeconds(int crlTimeoutSeconds)
   {
      this.crlTimeoutSeconds = crlTimeoutSeconds;
   }

   /**
    * Returns the certificate revocation list connection timeout seconds.
    *
    * @return the connection times in secodns.
    */
   public int getCrlTimeoutSeconds()
   {
      return crlTimeoutSeconds;
   }

   /**
    * Sets the certificate revocation lifetime seconds.
    *
    * @param crlLifetimeSeconds the lifetime times in secodns.
    */
   public void setCrlLifetimeSeconds(int crlLifetimeSeconds)
   {
      this.crlLifetimeSeconds = crlLifetimeSeconds;
   }

   /**
    * Returns the certificate revocation list lifetime seconds.
    *
    * @return the lifetime times in secodns.
    */
   public int getCrlLifetimeSeconds()
   {
      return crlLifetimeSeconds;
   }

   /**
    * Sets the client authentication mode.
    *
    * @param clientAuth the client authentication mode.
    */
   public void setClientAuth(String clientAuth)
   {
       // The match is case-insensitive but untrimmed. Any other value, including "want " with a
       // trailing space or an empty string, falls back to NEED.
       if (clientAuth.equalsIgnoreCase("NEED"))
       {
           clientAuthMode = CLIENT_AUTH_NEED;
       }
       else if (clientAuth.equalsIgnoreCase("WANT"))
       {
           clientAuthMode = CLIENT_AUTH_WANT;
       }
       else if (clientAuth.equalsIgnoreCase("NONE"))
       {
           clientAuthMode = CLIENT_AUTH_NONE;
       }
       else
       {
           clientAuthMode = CLIENT_AUTH_NEED;
       }
   }

   /**
    * Returns the client authentication mode.
    *
    * @return the client authentication mode.
    */
   public int getClientAuthMode()
   {
       return clientAuthMode;
   }

   public String getClientAuth()
   {
       // Inverse of setClientAuth: "want" set in lower case reads back as "WANT".
       switch (clientAuthMode)
       {
       case CLIENT_AUTH_NONE:
           return "NONE";
       case CLIENT_AUTH_WANT:
           return "WANT";
       default:
           return "NEED";
       }
   }

   /**
    * Returns the list of supported cipher suites.
    *
    * @return the cipher suites to use.
    */
   public List<String> getCipherSuites()
   {
      return cipherSuites;
   }

   /**
    * Parses a string in to a list of cipher suites.
    *
    * @param cipherSuiteString the cipher suites, separated by whitespace or commas.
    * @return the cipher suites to use.
    */
   private List<String> parseCipherSuites(String cipherSuiteString)
   {
      if (cipherSuiteString == null || cipherSuiteString.trim().length() == 0)
      {
         return Collections.emptyList();
      }

      ArrayList<String> cipherSuites = new ArrayList<String>();
      // Commas and whitespace runs both split. For example, "A, B  C,,D" yields [A, B, C, D].
      String[] cipherSuiteNames = cipherSuiteString.split("[,\\s]+");
      for (String cipherSuiteName : cipherSuiteNames)
      {
         cipherSuiteName = cipherSuiteName.trim();
         // A leading separator makes split return an empty first element, as in " A" giving ["",
         // "A"]. This check drops it.
         if (cipherSuiteName.length() > 0)
         {
            cipherSuites.add(cipherSuiteName);
         }
      }

      // Callers cannot modify the returned list.
      return Collections.unmodifiableList(cipherSuites);
   }

   @Override
   public String toString()
   {
      return "[Keystore: " + keystoreFile + " of type " + keystoreType + " with password ****, " +
             "Truststore: " + truststoreFile + " of type " + truststoreType + " with password ****, " +
             "CRL: " + crlFile + " failure retry " + failureRetrySeconds + " seconds, " +
             "Client Auth: " + getClientAuth() + ", " +
             "cipher suites: " + cipherSuites + "]";
   }

   private String keystoreFile;
   private String keystoreType;
   private String keystorePassword;

   private String truststoreFile;
   private String truststoreType;
   private String truststorePassword;

   private String crlFile;

   private int failureRetrySeconds;
   private int crlTimeoutSeconds;
   private int crlLifetimeSeconds;

   private int clientAuthMode;

   private final List<String> cipherSuites;
}
