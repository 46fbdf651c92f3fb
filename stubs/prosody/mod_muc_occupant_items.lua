-- Stands in for the conference server's MUC, which lists a room's occupants (XEP-0045 6.5) in
-- disco#items; Prosody 0.12 lists none. The component stand-in reads them for ConferenceUsers.
local st = require "util.stanza";
local mod_muc = module:depends("muc");

function mod_muc.room_mt:get_disco_items(stanza)
	local reply = st.reply(stanza):query("http://jabber.org/protocol/disco#items");
	for nick, occupant in self:each_occupant() do
		reply:tag("item", { jid = nick, name = occupant.jid }):up();
	end
	return reply;
end
