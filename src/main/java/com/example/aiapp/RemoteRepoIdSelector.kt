/*
 * Function object that maps each RemoteRepo to its id string.
 */
package com.example.aiapp

internal class RemoteRepoIdSelector : (RemoteRepo) -> String {
  override fun invoke(repo: RemoteRepo): String = repo.id
}
