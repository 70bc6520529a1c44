/*
 * Runs caller tasks as one fixed Windows account: the constructor checks and stores a domain, user
 * and encrypted password, and each privileged call wraps the caller's task in an ImpersonationTask
 * with those credentials and the error locale, then passes it to the inherited runTask.
 */
package com.norbevia.xqe.data.providers.secbridge.relmd;

import com.ibm.cognos.internal.relmd.dataSource._tools.EncryptedObject;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

/**
 * Implementation of a Impersonator for Windows that impersonates a pre-specified user
 *
 */
final class WinImpersonatorImpl extends AbstractImpersonator
{
  private final String mDomainName;
  private final String mUserName;
  /**
   * Kept in its encrypted wrapper; this class never decrypts it and hands the wrapper unchanged to
   * each task.
   */
  private final EncryptedObject<String> mEncrypedPassword;

  /**
   * Constructor
   *
   * @param domainName Windows domain
   * @param userName Windows user
   * @param encryptedPassword Windows password
   * @param errorLocale Error locale
   */
  WinImpersonatorImpl(final ExecutorService executorService, final boolean managesExecutor, final String domainName, final String userName,
      final EncryptedObject<String> encryptedPassword, final int errorLocale)
  {
    super(executorService, errorLocale);

    // A null credential fails construction with IllegalArgumentException, so every stored field is
    // non-null.
    if (null == domainName)
    {
      throw new IllegalArgumentException("domainName was null.");
    }
    if (null == userName)
    {
      throw new IllegalArgumentException("userName was null.");
    }
    if (null == encryptedPassword)
    {
      throw new IllegalArgumentException("encryptedPassword was null.");
    }
    this.mDomainName = domainName;
    this.mUserName = userName;
    this.mEncrypedPassword = encryptedPassword;
  }

  @Override
  public <T> T runPrivilegedTask(final Callable<T> task) throws Throwable
  {
    // A new wrapper is built on each call, reading the error locale from getErrorLocale() at that
    // time.
    final Callable<T> impersonationTask = new ImpersonationTask<T>(task, mDomainName, mUserName, mEncrypedPassword, getErrorLocale());
    return runTask(impersonationTask);
  }
}
