/*
 * Checks how the template parser splits text into tags by rendering each tag as its name in
 * brackets, and checks how identifier formatting groups its output.
 */
package com.tordafen.lp7creator.utility.template;

import static org.junit.Assert.assertEquals;

import com.tordafen.lp7creator.application.ui.format.IdFormat;
import com.tordafen.lp7creator.utility.template.cluster.Template;

import java.math.BigInteger;

import org.junit.Test;

public class TemplateFactoryTest
{
    private static String render(String text)
    {
        Template template = TemplateFactory.parse(text);
        // Each tag is rendered as its name in brackets, so the output shows exactly where each tag
        // began and ended; a lone $ is an empty tag.
        return template.render(new RenderResolver()
        {
            public Object resolveObject(Object tag)
            {
                return "[" + tag + "]";
            }
        }).toString();
    }

    @Test
    public void tagsEndAtTheFirstCharacterThatIsNoTagCharacter()
    {
        assertEquals("Signed by [original.by@x1], on [signing.time]<br>", render("Signed by $original.by@x1, on $signing.time<br>"));
        assertEquals("plain text", render("plain text"));
        assertEquals("[]", render("$"));
    }

    @Test
    public void doubleDollarIsAnEmptyTagFollowedByADollar()
    {
        assertEquals("cost []$5 [a]", render("cost $$5 $a"));
    }

    @Test
    public void idFormatGroupsCharactersBySixAndBytesByThree()
    {
        IdFormat format = new IdFormat();
        // Characters are grouped by six, so 14 characters give groups of 6, 6 and 2. Bytes become
        // two upper-case hex digits each, three to a group, and 65535 appears as the bytes 00 FF
        // FF.
        assertEquals("{0123ab-cdef01-23}", format.format("0123abcdef0123".toCharArray()));
        assertEquals("{0102FF-7F}", format.format(new byte[] {1, 2, (byte) 0xFF, 0x7F}));
        assertEquals("{00FFFF}", format.format(new BigInteger("65535")));
    }
}
