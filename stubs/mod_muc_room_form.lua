-- A prosody module for the chat stand-in (stubs/chat-server): prosody's room configuration form
-- lacks fields that LightningCore.joinTheChatRoom answers, and Smack refuses to answer a field
-- that the form does not hold. This adds them to the form of the MUC component it is loaded on
-- and keeps what is submitted for them in the room's data.
local fields = {
	["muc#roomconfig_roomowners"] = "jid-multi";
	["muc#roomconfig_allowinvites"] = "boolean";
	["muc#roomconfig_passwordprotectedroom"] = "boolean";
	["muc#roomconfig_enablelogging"] = "boolean";
	["x-muc#roomconfig_reservednick"] = "boolean";
	["x-muc#roomconfig_canchangenick"] = "boolean";
	["x-muc#roomconfig_registration"] = "boolean";
};

module:hook("muc-config-form", function(event)
	for name, type in pairs(fields) do
		table.insert(event.form, { name = name; type = type; value = event.room._data[name] });
	end
end);

for name in pairs(fields) do
	module:hook("muc-config-submitted/"..name, function(event)
		event.room._data[name] = event.value;
	end);
end
