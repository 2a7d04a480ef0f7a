/*
 * Integer constants shared across the agent: client and connection types, data-update kinds,
 * message and command codes, configuration request codes and status results. Several names share
 * one value: NPC and PassThrough are both 3, GUI and NdPassThrough 4, EVENTMONITOR and GetAllComm
 * 5, OTHER and CONTROLLER_DOWN 6. A bare number can therefore only be read through the group it is
 * used with.
 */
package newagent;

//all the codes
interface Code
{
    int Magic_Code = 0xAEFA;

    int UNKNOWN = 0;
    int PRIMARY = 1;
    int SECONDARY = 2;
    int NPC = 3;
    int PassThrough = 3;
    int NdPassThrough = 4;
    int GUI = 4;
    int EVENTMONITOR = 5;
    int GetAllComm = 5;
    int OTHER = 6;
    int CONTROLLER_DOWN = 6;
    int VDS = 7;
    int Register = 8;
    int GetEvent = 9;
    int GetAllCommCount = 10;
    int UnRegister = 11;

    /**
     * Update kinds run from 0 to 5 and reuse the numbers of the type codes above, so a value means
     * an update kind only where that field is expected.
     */
    int PAGE_UPDATE =0;
    int CHANNEL_UPDATE = 1;
    int LDLV_UPDATE = 2;
    int PARTITION_UPDATE = 3;
    int MAPPING_UPDATE = 4;
    int DISK_UPDATE = 5;


    //agent reset
    int Agent_Reset_Shutdown = 0x61;

    //event notification
    int EventNotification = 0x34;
    int Agent_Reset_Shutdown_Notify = 0x71;
    int Agent_Data_Update_Notify = 0x72;

    //Agent config code
    int Agent_AutoDiscovery_IP_Port = 0x64;
    int Agent_PORT = 0x63;
    int Agent_Pull_Event_Period = 0x65;
    int  Agent_SSL = 0x62;
    int  Agent_Get_Config_Infor = 0x66;
    int  Agent_Save_Config_Infor = 0x67;
    int  Agent_Set_Password = 0x69;
    int  Agent_Authenticate = 0x68;

    //operation
    int Alive = 53;

    // events
    int LogIn = 50;
    int LogOut = 51;

    //Cmd packets
    int  HostUp = 67;
    int  HostDown = 68;
    int  GetAllHosts = 69;
    int  GetHostInfo = 70;
    int  GetEventIdx = 71;
    int  Authenticate = 72;
    int  ClearLog = 73;

    /**
     * Lock and mode codes take 54, 55 and 58 to 64, leaving 56 and 57 to ReadFile and WriteFile
     * declared below.
     */
    int  Lock = 54;
    int  UnLock = 55;
    int  ForceLock = 58;
    int  LockHolderChange = 59;
    int  QueryMode = 60;
    int  ModeChange = 61;
    int  NotificationAck = 62;
    int  NewRegister = 63;
    int  NewUnRegister = 64;

    int  ReadFile = 56;
    int  WriteFile = 57;

    //Errors
    int ok = 350;
    /**
     * Status results lie between 344 and 371, with ok at 350 in their midst. Every status name
     * here has its own value, so ok never equals an error code.
     */
    int invalid_command = 348;
    int locked = 344;
    int agent_not_authenticated = 370;
    int invalid_device_id = 349;
    int password_mismatch = 345;
    int unsupported_protocol_version = 347;
    int not_authenticated = 346;



    int not_lock_holder = 361;
    int not_locked = 360;
    int agent_not_in_active_mode = 362;
    int cannot_create_file = 359;
    int file_not_exist = 358;
    int invalid_data = 357;

    int agent_busy = 355;
    int agent_init = 354;
    int not_logged_in = 353;
    int invalid_client = 352;
    int bad_header = 351;

    int redundant_npc = 363;
    int guest_not_permit = 365;
    int event_operation_disabled = 364;
    int not_supported_platform = 371;

    //Agent Get Host
    int Agent_Get_Host_Device_Infor = 0x82;
    int Agent_Get_Host_Device_List = 0x81;

    //Agent Proxy Key
    int Agent_Proxy_Key_Authenticate = 0x75;

    //Agent Get Host Directory View
     int Agent_Get_Host_Directory_View = 0x76;

    int  Agent_VDS_Support = 0x85;

}
