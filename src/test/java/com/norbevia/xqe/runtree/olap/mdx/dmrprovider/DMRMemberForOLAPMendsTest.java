/*
 * Checks that a DMR member wrapping a member value reports the caption of the OLAP member held
 * inside that value. The OLAP member comes from a cube over random mock metadata and sits on level
 * 0 of dimension 1. It is stored in a member value and paired with a separate level that belongs
 * to a DMR dimension named Region. A query service started for the class supplies the request
 * environment the caption is read under.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.MemberRSAPIValue;
import com.norbevia.xqe.metadata.provider.Dimension;
import com.norbevia.xqe.query.planner.CitiesQueryService;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.mockprovider.NoddyCube;
import com.norbevia.xqe.runtree.olap.mdx.mockprovider.NoddyLevel;
import com.norbevia.xqe.runtree.olap.mdx.mockprovider.NoddyMember;
import com.norbevia.xqe.runtree.olap.mdx.mockprovider.RandomMetadata;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

/** Mends of DMRMemberForOLAP. */
class DMRMemberForOLAPMendsTest
{
  @TempDir
  static Path config;

  @BeforeAll
  static void startService() throws Exception
  {
    CitiesQueryService.start(config);
  }

  @AfterAll
  static void stopService()
  {
    CitiesQueryService.stop();
  }

  @Test
  void showsTheWrappedMembersCaption() throws Exception
  {
    NoddyCube cube = new NoddyCube("Sales", "Catalog", new RandomMetadata());
    NoddyMember olapMember = new NoddyMember("North", (Level) cube.getDimension(1).getLevel(0));
    // The member's KEY property is N while its name is North, so the assertion tells the caption
    // apart from the key.
    olapMember.setProperty("KEY", "N");
    MemberRSAPIValue value = (MemberRSAPIValue) DataValueFactory.createMemberRSAPIValue();
    value.set((Object) olapMember);
    Level level = new NoddyLevel("Region", new DMRDimension("Region", cube, new Dimension("Region")));
    ExecutionEnvironmentContext env = ExecutionEnvironmentContext.enter(
        CitiesQueryService.newRequest("caption").getExecutionEnvironment());
    try {
      assertEquals("North", new DMRMemberForOLAP(value, level).getCaption());
    }
    finally {
      env.exit();
    }
  }
}
