// Stand-in for OnFriendsListener (com.sromku:simple-fb); it does no real Facebook sign-in.
package com.sromku.simple.fb.listeners;

import com.sromku.simple.fb.entities.Profile;

import java.util.List;

public class OnFriendsListener extends OnActionListener<List<Profile>> {
}
