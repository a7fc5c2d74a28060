package com.lanmenex.smartlife.blemesh.model.device;

import java.util.List;

/**
 * The alert lamps' rotation of the groups' scenes, as Gson reads it from a command.
 */
public class GroupSetting {
    public List<Integer> rotation_groups;
    public int rotation_switch;
    public int work_mode;
    public int time_interval;
}
